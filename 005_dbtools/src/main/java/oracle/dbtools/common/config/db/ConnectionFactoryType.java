/*
 * Maps the jdbc.connectionFactory setting to a connection factory class for a UCP pool: three
 * constants with fixed classes, plus CUSTOM, whose class comes from jdbc.driverName.
 * connectionFactoryType(Configuration) picks the constant, factoryType(Configuration) resolves its
 * class for ConnectionFactory.Builder, and configure() writes the class name into a
 * PoolDataSource. connectionFactoryType(PoolDataSource) reverses that last step.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;
import oracle.ucp.jdbc.PoolDataSource;

public enum ConnectionFactoryType
{
  CUSTOM(null, "custom", false), 
  DEFAULT(OracleDataSource.class, "default", true), 
  EMULATOR(OracleEmulatorDataSource.class, "emulator", true), 
  REPLAY(OracleDataSourceImpl.class, "replay", true);

  private final Class<?> factoryType;
  private final String moniker;
  private final boolean validate;

  private ConnectionFactoryType(Class<?> factoryType, String moniker, boolean validate) {
    this.factoryType = factoryType;
    this.moniker = moniker;
    this.validate = validate;
  }

  public void configure(PoolDataSource pds, Configuration conf)
    throws SQLException
  {
    if (CUSTOM == this) {
      // Without jdbc.driverName, a CUSTOM pool falls back to DEFAULT's class name.
      String jdbcDriver = conf.get("jdbc.driverName", DEFAULT.factoryType.getName());
      pds.setConnectionFactoryClassName(jdbcDriver);
    }
    else {
      pds.setConnectionFactoryClassName(this.factoryType.getName());
    }
  }

  public String moniker() {
    return this.moniker;
  }

  public boolean validate() {
    return this.validate;
  }

  /**
   * An exact jdbc.connectionFactory moniker wins. Otherwise any jdbc.driverName means CUSTOM; with
   * neither, db.connectionType customurl means CUSTOM and anything else DEFAULT. For example, no
   * moniker, no driver and connectionType basic give DEFAULT.
   */
  public static ConnectionFactoryType connectionFactoryType(Configuration conf)
  {
    String moniker = conf.get("jdbc.connectionFactory");
    for (ConnectionFactoryType factory : values()) {
      if (factory.moniker.equals(moniker)) {
        return factory;
      }
    }

    String connectionType = conf.get("db.connectionType");

    String jdbcDriver = conf.get("jdbc.driverName");

    if (jdbcDriver == null) {
      return "customurl".equals(connectionType) ? CUSTOM : DEFAULT;
    }
    return CUSTOM;
  }

  public static ConnectionFactoryType connectionFactoryType(PoolDataSource pool)
  {
    String driver = pool.getConnectionFactoryClassName();

    // CUSTOM is skipped because its class is null. A class name matching no other constant, or a
    // null name, maps back to CUSTOM.
    for (ConnectionFactoryType factory : values()) {
      if ((factory.factoryType == null) || 
        (!factory.factoryType.getName().equals(driver)))
        continue;
      return factory;
    }

    return CUSTOM;
  }

  public Class<?> factoryType() {
    return this.factoryType;
  }

  /**
   * CUSTOM loads jdbc.driverName by reflection and returns null when it is unset, letting
   * ConnectionFactory choose by URL prefix.
   */
  public Class<?> factoryType(Configuration conf) {
    if (this.factoryType == null) {
      String jdbcDriver = conf.get("jdbc.driverName");
      if (jdbcDriver == null) {
        return null;
      }
      Class customType = Reflections.clazz(jdbcDriver);
      return customType;
    }
    return this.factoryType;
  }
}
