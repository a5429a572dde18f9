/*
 * Serves data source configurations from a folder holding defaults.xml and a conf/ subfolder of
 * per-pool XML files. The constructor fixes both paths and reads the defaults once; a
 * ConfigurationLoader loads pool configurations by identifier, and pool identifiers are listed
 * from the XML file names. When no folder is injected there is no loader. retrieveConfiguration
 * packs defaults and pool files into a zip under folder-relative names. An Updater writes or
 * deletes resources named that way, checking that each target stays inside the folder, and reports
 * what changed.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides({DataSourceConfigurationsProvider.class, DataSourceConfigurations.class, DataSourceEnumerator.class})
@ApplicationScoped
public class DataSourceConfigurationsProvider
  implements DataSourceConfigurations, DataSourceEnumerator
{
  private final Path confFolder;
  private final Path defaultConf;
  private final Configuration defaults;
  private final ConfigurationLoader loader;
  private final Log log;
  private final Path poolFolder;
  private final IOStreams streams;

  @Inject
  public DataSourceConfigurationsProvider(Log log, IOStreams streams, @Named("conf.use.wallet") boolean useWallet, @Optional Wallet wallet, @Optional @Named("conf-folder") Path configurationFolder, @Named("resource.templates.enabled") boolean resourceTemplatesEnabled)
  {
    // Made absolute so the later containment check compares absolute paths.
    Path confFolder = configurationFolder == null ? null : configurationFolder.toAbsolutePath();

    this.log = log;
    this.streams = streams;

    this.poolFolder = (confFolder == null ? null : poolFolder(confFolder));
    this.defaultConf = defaultConf(confFolder);
    this.defaults = defaults(this.defaultConf);
    // If useWallet is false, the loader gets no wallet even when one was injected.
    this.loader = (confFolder == null ? null : new ConfigurationLoader(this.defaultConf, this.poolFolder, useWallet ? wallet : null, resourceTemplatesEnabled));

    this.confFolder = confFolder;
  }

  // A null id returns the cached defaults instead of loading a pool. A missing pool file is logged
  // at finer and other I/O failures at warning; both return null.
  public Configuration conf(DataSourceIdentifier id)
  {
    if (this.loader == null) {
      return null;
    }
    try
    {
      if (id == null) {
        return defaults();
      }
      return this.loader.load(id);
    } catch (IOException e) {
      if ((e instanceof NoSuchFileException))
        this.log.finer(e);
      else
        this.log.warning(e); 
    }
    return null;
  }

  public Iterable<DataSourceIdentifier> dataSourceIdentifiers()
  {
    if (this.loader == null) {
      return Collections.emptySet();
    }
    Set<DataSourceIdentifier> ids = new LinkedHashSet<>();

    // Each *.xml name becomes an identifier through PoolType. The set keeps first-seen order and
    // drops duplicates. A listing error is logged and whatever was collected is returned.
    if ((this.poolFolder != null) && (Files.exists(this.poolFolder, new LinkOption[0])))
      try
      {
        DirectoryStream<Path> poolFiles = Files.newDirectoryStream(this.poolFolder, "*.xml");
        Throwable primary = null;
        try {
          for (Path poolFile : poolFiles) {
            String name = poolFile.getFileName().toString();
            PoolType poolType = PoolType.poolType(name);
            String basePoolName = PoolType.basePoolName(name);
            DataSourceIdentifier id = DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
            ids.add(id);
          }
        }
        catch (Throwable t)
        {
          primary = t; throw t;
        } finally {
          // Closes the stream; if an error is already propagating, a close failure is attached to
          // it as suppressed.
          if (poolFiles != null) if (primary != null) try { poolFiles.close(); } catch (Throwable closeError) { primary.addSuppressed(closeError); } else poolFiles.close(); 
        } } catch (IOException e) { this.log.warning(e); }
    return ids;
  }

  public Configuration defaults()
  {
    return this.defaults;
  }

  // Entry names are relative to the configuration folder, for example conf/sales.xml, which is the
  // form Updater.storeConfigurationResource accepts; defaults.xml sits at the root. Requires a
  // configuration folder, since poolFolder is null without one.
  void retrieveConfiguration(ZipBuilder zip) throws IOException {
    Path confFolder = this.poolFolder.getParent();

    add(zip, "defaults.xml", this.defaultConf);

    DirectoryStream<Path> poolFiles = Files.newDirectoryStream(this.poolFolder, "*.xml");
    Throwable primary = null;
    try {
      for (Path poolFile : poolFiles) {
        String name = confFolder.relativize(poolFile).toString();
        add(zip, name, poolFile);
      }
    }
    catch (Throwable t)
    {
      primary = t; throw t;
    } finally {
      if (poolFiles != null) if (primary != null) try { poolFiles.close(); } catch (Throwable closeError) { primary.addSuppressed(closeError); } else poolFiles.close(); 
    }
  }

  Updater startUpdate() {
    return new Updater();
  }

  private void add(ZipBuilder zip, String zipPath, Path diskPath)
    throws IOException
  {
    // The entry content is streamed from disk, and the file is closed whether or not addEntry
    // succeeds.
    InputStream content = Files.newInputStream(diskPath, new OpenOption[0]);
    Throwable primary = null;
    try {
      zip.addEntry(zipPath, content);
    }
    catch (Throwable t)
    {
      primary = t; throw t;
    } finally {
      if (content != null) if (primary != null) try { content.close(); } catch (Throwable closeError) { primary.addSuppressed(closeError); } else content.close(); 
    }
  }
  private void checkWithinConfigurationFolder(Path path) throws AccessDeniedException {
    // normalize so that ".." segments cannot escape the configuration folder
    Path absolutePath = path.toAbsolutePath().normalize();
    if (!absolutePath.startsWith(this.confFolder.normalize()))
      throw new AccessDeniedException(path.toString());
  }

  // A missing file yields EMPTY through read(); a read failure is logged at fine and also yields
  // EMPTY, so construction does not fail on a bad defaults file.
  private Configuration defaults(Path path)
  {
    try
    {
      return read(path);
    } catch (IOException e) {
      this.log.fine(e); }
    return EMPTY;
  }

  // Refuses paths outside the configuration folder before creating parent folders. Opening with no
  // options creates the file or truncates an existing one.
  private void store(Path path, InputStream content) throws IOException
  {
    checkWithinConfigurationFolder(path);
    oracle.dbtools.common.util.Files.mkdirs(path.getParent());

    OutputStream out = Files.newOutputStream(path, new OpenOption[0]);
    Throwable primary = null;
    try {
      this.streams.copy(content, out);
    }
    catch (Throwable t)
    {
      primary = t; throw t;
    } finally {
      if (out != null) if (primary != null) try { out.close(); } catch (Throwable closeError) { primary.addSuppressed(closeError); } else out.close(); 
    }
  }

  static Path defaultConf(Path confFolder) {
    // A null folder gives a null path.
    return confFolder == null ? null : confFolder.resolve("defaults.xml");
  }

  static Path poolFolder(Path confFolder) {
    return confFolder == null ? null : confFolder.resolve("conf/");
  }

  // Returns the shared EMPTY map when the path is null or the file does not exist.
  private static Configuration read(Path path) throws IOException {
    Configuration conf = EMPTY;

    if ((path != null) && (Files.exists(path, new LinkOption[0]))) {
      conf = ConfigurationMap.read(path);
    }

    return conf;
  }
  private static final String DEFAULTS_FILE_NAME = "defaults.xml";

  private static final ConfigurationMap EMPTY = ConfigurationMap.empty();

  // Records what a batch of stores and deletes touched, so the caller can read the outcome from
  // finish().
  class Updater
  {
    private boolean defaultsUpdated = false;

    private final List<DataSourceIdentifier> updatedPools = new ArrayList<>();
    private static final String GLOBAL_WALLET_FILE_NAME = "global/wallet/cwallet.sso";

    Updater()
    {
    }

    /**
     * Returns null once defaults.xml or the global wallet was written, in place of the list.
     * Otherwise returns the identifiers of pools stored or removed, which may contain repeats.
     */
    List<DataSourceIdentifier> finish()
    {
      if (this.defaultsUpdated) {
        return null;
      }
      return this.updatedPools;
    }

    boolean removeConfigurationResource(String name)
      throws IOException
    {
      if ((name.startsWith("conf/")) && (name.endsWith(".xml"))) {
        Path path = DataSourceConfigurationsProvider.this.defaultConf.getParent().resolve(name);
        DataSourceConfigurationsProvider.this.checkWithinConfigurationFolder(path);
        Files.delete(path);
        DataSourceIdentifier id = id(path);
        this.updatedPools.add(id);
        return true;
      }
      return false;
    }

    boolean storeConfigurationResource(String name, InputStream content) throws IOException
    {
      // defaults.xml is matched case-insensitively, while the conf/ prefix and .xml suffix are
      // case-sensitive.
      if ("defaults.xml".equalsIgnoreCase(name)) {
        DataSourceConfigurationsProvider.this.store(DataSourceConfigurationsProvider.this.defaultConf, content);
        this.defaultsUpdated = true;
        return true;
      }if ((name.startsWith("conf/")) && (name.endsWith(".xml"))) {
        Path path = DataSourceConfigurationsProvider.this.defaultConf.getParent().resolve(name);
        DataSourceConfigurationsProvider.this.store(path, content);
        DataSourceIdentifier id = id(path);
        this.updatedPools.add(id);
        return true;
      }if ("global/wallet/cwallet.sso".equalsIgnoreCase(name)) {
        Path path = DataSourceConfigurationsProvider.this.defaultConf.getParent().resolve(name);
        DataSourceConfigurationsProvider.this.store(path, content);
        this.defaultsUpdated = true;
        return true;
      }
      return false;
    }

    /**
     * Derives the pool identifier from the file name alone, the same way dataSourceIdentifiers()
     * does, so identifiers from updates match listed ones.
     */
    private DataSourceIdentifier id(Path path) {
      String text = path.getFileName().toString();

      String basePoolName = PoolType.basePoolName(text);
      PoolType poolType = PoolType.poolType(text);
      DataSourceIdentifier id = DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();

      return id;
    }
  }
}
