package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.BasicAuthStrategyException;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.JDBCSettings;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Holds either a usable factory with a descriptor (VALID) or only the error that stopped it
 * (INVALID); callers should check validity() before asking for a connection or descriptor.
 */
public class ValidatedConnectionFactory implements HasValidity<Connection>, HasConnection {
  private final ConnectionDescriptor descriptor;
  private final Throwable error;
  private final ConnectionFactory factory;
  private final Validity validity;
  /**
   * Creates a VALID factory that will defer creation of a connection to first use.
   * 
   * @param factory the factory used to create connections
   * @param descriptor the descriptor of the configured database
   */
  private ValidatedConnectionFactory(ConnectionFactory factory, ConnectionDescriptor descriptor) {
    this.validity = Validity.VALID;
    this.factory = factory;
    this.descriptor = descriptor;
    this.error = null;
  }
  /**
   * Creates an INVALID factory to represent an error likely blocked the creation of a connection to the configured
   * database.
   * 
   * @param e the error encountered
   */
  private ValidatedConnectionFactory(Throwable e) {
    this.validity = Validity.INVALID;
    this.factory = null;
    this.descriptor = null;
    this.error = e;
  }
  @Override
  public void close() throws IOException {
    // factory is null for an INVALID instance, so close, configure and credentials are only meant
    // for a VALID one.
    factory.close();
  }
  public PoolDataSource configure(PoolDataSource pds) throws SQLException {
    return factory.configure(pds);
  }
  public ServiceCredentials credentials() {
    return factory.credentials();
  }
  public ConnectionDescriptor descriptor() {
    // Null only on the INVALID path, so asking an invalid factory for its descriptor fails fast.
    if (descriptor == null) {
      throw new IllegalStateException();
    }
    return descriptor;
  }
  @Override
  public Throwable error() {
    return error;
  }
  @Override
  public Connection get() throws SQLException {
    return getConnection();
  }
  @Override
  public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
    // Null only on the INVALID path; connections can't be made from a factory that failed
    // validation.
    if (factory == null) {
      throw new IllegalStateException();
    }
    return factory.getConnection(userType);
  }
  @Override
  public Validity validity() {
    return validity;
  }
  /**
   * Creates a factory from a staging folder derived from the supplied configuration settings.
   * 
   * @param conf the configuration settings
   * @return the validated factory
   */
  public static ValidatedConnectionFactory from(Configuration conf) {
    return from(conf, stagingFolder(conf));
  }
  /**
   * Creates a factory that will stage referenced certificate artifacts to the supplied folder.
   * 
   * @param conf the configuration settings
   * @param stagingFolder the folder to stage artifacts to
   * @return the validated factory
   */
  public static ValidatedConnectionFactory from(Configuration conf, Path stagingFolder) {
    ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
    ConnectionFactory factory = ConnectionFactory.builder().from(conf).stagingFolder(stagingFolder).build();
    // The auth-strategy check runs after the factory is built, so a conflicting configuration
    // still builds a factory but returns an INVALID result that holds no reference to it.
    if (!validateBasicAuthenticationStrategies(conf)) {
      return new ValidatedConnectionFactory(new BasicAuthStrategyException());
    }
    // Only types that ask for validation open a test connection; all others are VALID at once with
    // a non-Oracle descriptor and no connection attempt.
    if (connectionFactoryType.validate()) {
      // The probe connection is closed by try-with-resources once the descriptor has been read
      // from it.
      try (Connection conn = factory.getConnection()) {
        ConnectionDescriptor descriptor = ConnectionDescriptor.descriptor(conn, conf);
        return new ValidatedConnectionFactory(factory, descriptor);
      } catch (SQLException e) {
        return new ValidatedConnectionFactory(e);
      }
    }
    return new ValidatedConnectionFactory(factory, ConnectionDescriptor.nonOracle());
  }
  /**
   * Returns the staging folder from the supplied configuration settings. If connection certificates or
   * other sensitive artifacts must be "staged" (e.g., referenced by a literal file system path) when creating the pool,
   * this is the folder to use for any intermediate files.
   * 
   * @param conf the configuration settings
   * @return the staging folder
   */
  public static Path stagingFolder(Configuration conf) {
    // Falls back to the JDBC default wallet cache folder when db.wallet.cache is unset.
    String text = conf.get("db.wallet.cache", JDBCSettings.WALLET_CACHE_FOLDER_DEFAULT);
    return Paths.get(text);
  }
  private static boolean validateBasicAuthenticationStrategies(Configuration conf) {
    boolean securityRequestAuthenticationFunctionEnabled = conf.get("security.requestAuthenticationFunction") != null;
    boolean jdbcAuthEnabled =
        PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class).booleanValue();
    // true for at most one strategy
    return !(securityRequestAuthenticationFunctionEnabled && jdbcAuthEnabled);
  }
}
