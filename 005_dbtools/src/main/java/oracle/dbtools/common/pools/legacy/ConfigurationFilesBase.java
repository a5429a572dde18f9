/*
 * Presents the data source configurations held by a DataSourceConfigurationUpdates as a named,
 * mutable set of configurations, with the reserved name defaults for shared settings. A lookup
 * turns the name into a DataSourceIdentifier via id and asks confs for that configuration, while
 * listing rebuilds names from each identifier's pool type and pool. The constructor makes sure a
 * defaults file exists under the location and writes the bundled defaults.xml resource there if it
 * is missing. update compares the incoming names with the current ones, so that entries are stored
 * or removed through a single updater.
 */
package oracle.dbtools.common.pools.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.AsMap;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.config.PropertiesConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

class ConfigurationFilesBase implements MutableConfigurations {

  protected ConfigurationFilesBase(Log log, Path location, DataSourceConfigurationUpdates confs) {
    this.location = location;
    this.log = log;
    this.confs = confs;
    // Runs last so that location and log, which write uses, are already set.
    ensureDefaultsExist();
  }
  
  @Override
  public boolean exists(String name) {
   // defaults is answered from the file on disk, since id maps it to null and it has no entry
   // among the data source identifiers.
   if ( "defaults".equals(name)) {
      return Files.exists(defaultsLocation(name));
    }
    return get(name) != null;
  }

  @Override
  public Configuration get(Object key) {
    return get(key.toString());
  }

  @Override
  public Configuration get(String name) {
    if ( name == null ) {
      throw new NullPointerException("name is null");
    }
    return conf(name);
  }

  public boolean isEmpty() {
    return 0 == size();
  }

  @Override
  public Iterator<String> iterator() {
    List<String> confs = confNames();
    Iterator<String> defaults = Iterators.iterator("defaults");
    // Yields defaults first, then the data source names in sorted order; the names are read once,
    // when iterator is called.
    return Iterators.sequence(Iterators.<Iterator<String>> iterator(
      defaults,confs.iterator()
    ));
  }

  /**
   * Counts defaults as one entry even though it is not among the identifiers, so two data sources
   * give a size of 3, and isEmpty never returns true.
   */
  public int size() {
    // Add 1 for system defaults
    return confNames().size()+1;
  }

  @Override
  public void update(Configurations newConfigurations) throws IOException {
    Configuration updatedDefaults = newConfigurations.get("defaults");
    // The updater is opened with the new defaults and closed by try-with-resources only after the
    // synchronized block, so every store and removal happens before it closes.
    try ( DataSourceConfigurationUpdates.Updater updater = confs.start(updatedDefaults) ) {
      synchronized (this) {
        // Starts from every current name and strikes off each one the new set still holds, then
        // deletes what is left. For example, current a and b with new b and c stores b and c and
        // removes a. A name whose configuration is null is neither stored nor struck off, so an
        // existing entry with that name is removed.
        Set<String> removed = new TreeSet<>(confNames());
        for (String name : newConfigurations) {
          // defaults reaches the updater through start, not through store.
          if ("defaults".equals(name))
            continue;
          Configuration conf = newConfigurations.get(name);
          if (conf == null)
            continue;
          DataSourceIdentifier id = id(name);
          updater.store(id, conf);
          removed.remove(name);
        }
        for ( String gone : removed ) {
          DataSourceIdentifier id = id(gone);
          updater.remove(id);
        }
      }
    }
  }
  
  protected void teardown() {}
  
  private Configuration conf(String name) {
    DataSourceIdentifier id = id(name);
    // For defaults the identifier is null; the result is whatever confs returns for it.
    Configuration conf = confs.confs().conf(id);
    return conf;
  }
  
  /**
   * Rebuilds each name from the identifier's pool type and pool, the reverse of id, and sorts the
   * names so that iteration order is stable.
   */
  private List<String> confNames() {
    List<String> confs = new ArrayList<String>();
    for ( DataSourceIdentifier id :this.confs.confs().dataSourceIdentifiers() ) {
      String name = id.poolType().poolName(id.pool());
      confs.add(name);
    }
    Collections.sort(confs);
    return confs;
  }
  
  private Path defaultsLocation(String name) {
    return location.resolve(name + FILE_SUFFIX);
  }

  private void ensureDefaultsExist() {
    Path defaults = defaultsLocation("defaults");
    if (!Files.exists(defaults)) {
      try {
        // The conf folder is created before the defaults file is written.
        Files.mkdirs(folder());
      } catch ( IOException e ) {
        throw new IllegalStateException(e);
      }
      write(defaults, AsMap.asMap(shippedDefaults()));
    }
  }

  private Path folder() {
    return location.resolve(CONF_FOLDER);
  }

  /**
   * Builds the data source identifier for a configuration name; returns null for the defaults.
   */
  private DataSourceIdentifier id(String name) {
    // defaults has no identifier of its own, so callers receive null here.
    if ("defaults".equals(name))
      return null;
    String poolName = PoolType.basePoolName(name);
    PoolType poolType = PoolType.poolType(name);
    DataSourceIdentifier id = DataSourceIdentifier.builder(poolName).poolType(poolType).build();
    return id;
  }

  private void write(Path file, Map<String, String> values) {
    try {
      Properties properties = Maps.asProperties(values);
      // checkForPasswords saves the file itself when it changes a password, so this save runs only
      // when nothing changed; either way the file is written once.
      if (!checkForPasswords(properties, file)) {
        ConfigFiles.save(properties, file);
      }
    } catch (IOException e) {
      log.severe("Error writing to: " + file.toAbsolutePath() + ", " + e.getMessage());
      throw UnrecoverableException.unrecoverable(e);
    }
  }

  /**
   * Each call reads the bundled resource again; a read failure becomes an unrecoverable exception,
   * since nothing else can supply the defaults.
   */
  static Configuration shippedDefaults() {
    InputStream shippedDefaults = null;
    try {
      Configuration shippedDefaultsConf = new PropertiesConfiguration(shippedDefaultsContents());
      return shippedDefaultsConf;
    } catch (IOException e) {
      throw UnrecoverableException.unrecoverable(e);
    } finally {
      Closeables.close(shippedDefaults);
    }
  }

  static InputStream shippedDefaultsContents() {
    // The resource is looked up relative to ConfigurationFiles, so defaults.xml is resolved within
    // that class's package.
    return ConfigurationFiles.class.getResourceAsStream("defaults.xml");
  }

  /**
   * Encrypts clear text passwords, marked by a leading '!', giving them the '@' prefix, and saves the properties to
   * the given file if any password was changed.
   * 
   * @return whether any password was encrypted and saved
   */
  private static boolean checkForPasswords(Properties properties, Path file) throws IOException {
    // Only keys ending in .password whose value starts with ! are rewritten: a value !x becomes @
    // followed by Passwords.goingOut applied to x, and other entries stay as they are.
    boolean modified = false;
    for (String name : Iterables.transform(properties.keySet(), Iterators.AS_STRING)) {
      String value = properties.getProperty(name);
      if (isPassword(name)
          && value.startsWith("!")) {
        value = value.substring(1);
        value = "@" + Passwords.goingOut(value);
        properties.put(name, value);
        modified = true;
      }
    }
    if (modified) {
      ConfigFiles.save(properties, file);
    }
    return modified;
  }

  private static boolean isPassword(String name) {
    return name.endsWith(".password");
  }
    
  private final DataSourceConfigurationUpdates confs;
  private final Path location;
  private final Log log;

  static final String CONF_FOLDER = "conf";
  static final String FILE_SUFFIX = ".xml";

}
