package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Reads the settings of a configured pool: the shared defaults file overlaid with the pool's own
 * file, {@code <pool folder>/<pool name with type suffix>.xml}. A service named by the identifier
 * replaces the configured service name. When a wallet is given and holds the password of the
 * pool's user for its {@code host:port/service}, that password is used.
 */
class ConfigurationLoader
{
    /**
     * Creates the loader.
     *
     * @param defaults the defaults file, may be null or missing
     * @param poolFolder the folder of the pool files
     * @param wallet the wallet holding passwords, may be null
     * @param templates the value of {@code resource.templates.enabled} for pools that do not set it
     */
    ConfigurationLoader(final Path defaults, final Path poolFolder, final Wallet wallet, final boolean templates)
    {
        this.defaults = defaults;
        this.poolFolder = poolFolder;
        this.wallet = wallet;
        this.templates = templates;
    }

    /**
     * Reads the settings of a pool.
     *
     * @param id the pool identifier
     * @return the settings
     * @throws NoSuchFileException if the pool has no file
     * @throws IOException if a file cannot be read
     */
    Configuration load(final DataSourceIdentifier id) throws IOException
    {
        final Path poolFile = poolFolder.resolve(id.poolType().poolName(id.pool()) + ".xml");
        // A pool without its own file fails before anything is read, so the defaults alone never
        // make a pool.
        if (!Files.exists(poolFile))
        {
            throw new NoSuchFileException(poolFile.toString());
        }
        final ConfigurationMap.Builder conf = ConfigurationMap.builder();
        // Order sets precedence, with each later add overriding the earlier ones: the templates
        // default, then the defaults file, then the pool file, then the identifier's service.
        conf.add("resource.templates.enabled", Boolean.toString(templates));
        // A missing defaults file is skipped, not an error.
        if (defaults != null && Files.exists(defaults))
        {
            conf.add(ConfigurationMap.read(defaults));
        }
        conf.add(ConfigurationMap.read(poolFile));
        if (id.service() != null)
        {
            conf.add("db.servicename", id.service());
        }
        return withWalletPassword(conf.build());
    }

    private Configuration withWalletPassword(final ConfigurationMap conf)
    {
        if (wallet == null)
        {
            return conf;
        }
        final String host = conf.get("db.hostname");
        final String service = conf.get("db.servicename");
        final String user = conf.get("db.username");
        // Without host, service and user there is no alias to look up, so the configured password
        // stays.
        if (host == null || service == null || user == null)
        {
            return conf;
        }
        // The port defaults to 1521: host db1 and service orcl give db1:1521/orcl.
        final String alias = host + ":" + conf.get("db.port", "1521") + "/" + service;
        try
        {
            final char[] password = wallet.getPassword(alias, user);
            if (password == null)
            {
                return conf;
            }
            // The wallet password replaces any configured db.password. It is stored with an '@'
            // prefix after Passwords.goingOut.
            return conf.modify().add("db.password", "@" + Passwords.goingOut(password)).build();
        }
        catch (final WalletException e)
        {
            // A wallet that cannot be read does not stop the pool from loading; the configured
            // password is kept.
            return conf;
        }
    }

    private final Path defaults;
    private final Path poolFolder;
    private final boolean templates;
    private final Wallet wallet;
}
