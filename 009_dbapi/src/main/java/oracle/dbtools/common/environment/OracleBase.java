package oracle.dbtools.common.environment;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The Oracle base folder of this host and the Oracle homes installed under it. The base and the
 * default home come from the settings {@value EnvironmentSettings#ORACLE_BASE} and
 * {@value EnvironmentSettings#ORACLE_HOME}, or else from the {@code ORACLE_BASE} and
 * {@code ORACLE_HOME} environment variables. The homes are the default home and every
 * {@code <base>/product/<version>/<home>} folder that holds Oracle software (has a {@code bin}
 * folder).
 */
@Provides
public class OracleBase
{
    @Inject
    public OracleBase(Log log, @Optional @Named(EnvironmentSettings.ORACLE_BASE) String oracleBase,
            @Optional @Named(EnvironmentSettings.ORACLE_HOME) String oracleHome)
    {
        this.log = log;
        // A blank setting counts as absent. The environment value is used untrimmed.
        String base = oracleBase != null && !oracleBase.trim().isEmpty() ? oracleBase.trim() : System.getenv("ORACLE_BASE");
        String home = oracleHome != null && !oracleHome.trim().isEmpty() ? oracleHome.trim() : System.getenv("ORACLE_HOME");
        // An empty or unset ORACLE_HOME gives no default home. The path is normalized so the
        // comparison in oracleHomes() matches.
        this.defaultHome = home == null || home.isEmpty() ? null : Paths.get(home).toAbsolutePath().normalize();
        if (base != null && !base.isEmpty())
        {
            this.path = Paths.get(base).toAbsolutePath().normalize();
        }
        else
        {
            this.path = null;
        }
    }

    /**
     * The home with the name, or the default home when the name is null; null when there is no
     * such home.
     */
    public OracleHome oracleHome(String name)
    {
        for (OracleHome home : oracleHomes())
        {
            // A null name selects the default home. When two homes share a name, the first in the
            // list wins.
            if (name == null ? home.isDefault() : home.name().equals(name))
            {
                return home;
            }
        }
        return null;
    }

    /**
     * The Oracle homes of this base, the default home first.
     */
    public List<OracleHome> oracleHomes()
    {
        List<OracleHome> homes = new ArrayList<>();
        // The default home is listed only while it exists as a folder. The disk is rescanned on
        // every call.
        if (defaultHome != null && Files.isDirectory(defaultHome))
        {
            // The default home is given this base even when it lies outside it, and the base may
            // be null.
            homes.add(new OracleHome(path, defaultHome, true));
        }
        if (path != null)
        {
            Path product = path.resolve("product");
            if (Files.isDirectory(product))
            {
                try (DirectoryStream<Path> versions = Files.newDirectoryStream(product))
                {
                    for (Path version : versions)
                    {
                        if (!Files.isDirectory(version))
                        {
                            continue;
                        }
                        try (DirectoryStream<Path> candidates = Files.newDirectoryStream(version))
                        {
                            for (Path candidate : candidates)
                            {
                                Path normalized = candidate.toAbsolutePath().normalize();
                                // Folders without bin are skipped. Both paths are normalized, so
                                // the default home is not listed twice when it also sits under
                                // product.
                                if (Files.isDirectory(normalized.resolve("bin")) && !normalized.equals(defaultHome))
                                {
                                    // With no default home, the first home found is made the
                                    // default. Directory listing order is not fixed, so which home
                                    // that is can vary.
                                    homes.add(new OracleHome(path, normalized, defaultHome == null && homes.isEmpty()));
                                }
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    log.fine(e);
                }
            }
        }
        return Collections.unmodifiableList(homes);
    }

    /**
     * The Oracle base folder, or null when none is configured.
     */
    public Path path()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return "OracleBase [path=" + path + ", defaultHome=" + defaultHome + "]";
    }

    private final Path defaultHome;

    private final Log log;

    private final Path path;
}
