/*
 * Acts as the one shared ConfigurationsProvider and passes every lookup, iteration, update and
 * teardown to a ConfigurationFilesBase that setup creates. setup must run first: until then target
 * is null, and every delegating call except teardown throws IllegalStateException. setup takes
 * three things from the injection scope: the Path bound under the name conf-folder, the logging
 * Log and the DataSourceConfigurationUpdates. A second setup call replaces the earlier target.
 */
package oracle.dbtools.common.pools.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.file.Path;
import java.util.Iterator;

import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;

public class ConfigurationFiles implements ConfigurationsProvider {

  @Override
  public boolean exists(String name) {
    return this.target().exists(name);
  }

  @Override
  public Configuration get(Object key) {
    return this.target().get(key);
  }

  @Override
  public Configuration get(String name) {
    return this.target().get(name);
  }

  public boolean isEmpty() {
    return this.target().isEmpty();
  }

  @Override
  public Iterator<String> iterator() {
    return this.target().iterator();
  }

  @Override
  public void setup(final InstanceLocator scope) {
    Annotations annotations = scope.select(Annotations.class).get();
    Named namedConfFolder = annotations.literal(Named.class, "conf-folder");
    InstanceProvider<Path> confFolder = scope.select(Path.class,namedConfFolder);

    // Without a path bound under the conf-folder name there is no location to use, so setup fails
    // with the same not-initialised error the other methods raise.
    if ( confFolder.isUnsatisfied() ) {
      throw notInitialized();
    }
    
    oracle.dbtools.plugin.api.logging.Log log = scope.select(oracle.dbtools.plugin.api.logging.Log.class).get();
    Path location = confFolder.get();
    DataSourceConfigurationUpdates confs = scope.select(DataSourceConfigurationUpdates.class).get();
    this.target = new ConfigurationFilesBase(log, location, confs);
  }

  public int size() {
    return this.target().size();
  }

  @Override
  public void teardown() {
    // Teardown before setup does nothing, unlike the other delegating methods, which throw.
    if (this.target == null)
      return;
    this.target().teardown();
  }

  @Override
  public void update(final Configurations newConfiguration) throws IOException {
    this.target().update(newConfiguration);
  }
  
  /**
   * Null until setup assigns it; every use goes through target(), except the null check in
   * teardown.
   */
  private ConfigurationFilesBase target;
   
  private ConfigurationFiles() {}
  
  private ConfigurationFilesBase target() {
    if ( this.target == null ) {
      throw notInitialized();
    }
    return this.target;
  }
  private static IllegalStateException notInitialized() {
    return new IllegalStateException("Not yet initialised");
  }

  public static InputStream shippedDefaultsContents() {
    return ConfigurationFilesBase.shippedDefaultsContents();
  }

  /**
   * Returns the one instance built when the class loads; the private constructor keeps callers
   * from creating others.
   */
  public static ConfigurationsProvider instance() {
    return _INSTANCE;
  }
  
  private static final ConfigurationFiles _INSTANCE = new ConfigurationFiles();
  private static final Log LOG = Log.get(ConfigurationFiles.class);

}
