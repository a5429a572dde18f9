/*
 * Represents one database target, held as a DataSourceIdentifier, and looks up its pool,
 * configuration, validity and connections through a DataSourceProvider each time they are asked
 * for; apart from the dependencies and the identifier it keeps no state. The Builder edits a copy
 * of the identifier and only creates a new target when something changed. resolve turns the first
 * path segment of a request into a pluggable-database target, either by switching container or by
 * building a service name. Every connection call builds a new DataSourceConnection from the
 * current pool.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.inject.Provider;
import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Default DataSourceTarget Implementation.
 * 
 */
class DataSourceTargetImpl extends SchemaConnectionFactoryBase implements DataSourceTarget {

  static class Builder implements DataSourceTarget.Builder {

    private final DataSourceIdentifier.Builder connection;
    private final Dependencies                deps;
    private final DataSourceTargetImpl        existing;

    /**
     * Both arguments must be non-null; the setters below only change the copied identifier
     * builder, never the existing target.
     */
    private Builder(Dependencies deps, DataSourceTargetImpl existing) {
      Objects.requireNonNull(deps);
      Objects.requireNonNull(existing);
      this.deps = deps;
      this.existing = existing;
      this.connection = existing.id().modify();
    }

    @Override
    public DataSourceTarget build() {
      // If no setter changed the identifier, the existing instance is returned as is, so an
      // unchanged modify().build() yields the same object.
      if (connection.isModified()) {
        return new DataSourceTargetImpl(deps, connection.build());
      }
      return existing;
    }

    @Override
    public Builder container(String container) {
      connection.container(container);
      return this;
    }

    @Override
    public Builder pool(String pool) {
      connection.pool(pool);
      return this;
    }

    @Override
    public Builder poolType(PoolType poolType) {
      connection.poolType(poolType);
      return this;
    }

    @Override
    public Builder schema(String schema) {
      connection.schema(schema);
      return this;
    }

    @Override
    public Builder schema(String schema, String password) {
      connection.schema(schema, password);
      return this;
    }

    @Override
    public Builder schemaType(SchemaType schemaType) {
      connection.schemaType(schemaType);
      return this;
    }

    @Override
    public Builder service(String service) {
      connection.service(service);

      return this;
    }

  }

  /**
   * Holds Providers rather than values, so the log and the data source provider are fetched again
   * on every use.
   */
  static class Dependencies {

    private final Provider<DataSourceProvider> dataSources;

    private final Provider<Log>                log;

    Dependencies(Provider<Log> log, Provider<DataSourceProvider> dataSources) {
      this.log = log;
      this.dataSources = dataSources;
    }

    public Log log() {
      return log.get();
    }

    /**
     * When the lookup fails with a ConnectionPoolException that carries its own configuration,
     * that configuration is returned; any other failure is logged at fine level and gives null,
     * which callers such as resolve must check.
     */
    Configuration conf(DataSourceIdentifier id) {
      try {
        return dataSources().dataSource(id).conf();
      }
      catch (final ConnectionPoolException e) {
        if (e instanceof HasConfiguration) {
          return ((HasConfiguration)e).conf();
        }
        log.get().fine(e);
        return null;
      }
      catch (final Throwable t) {
        log.get().fine(t);
        return null;
      }
    }

    private DataSourceProvider dataSources() {
      return dataSources.get();
    }
  }

  /** Returns a builder for a target on the named pool. */
  public static Builder builder(Dependencies deps, String pool) {
    // The base target names only the pool, and build() with no setters called returns this same
    // base target.
    final DataSourceTargetImpl existing = new DataSourceTargetImpl(deps, DataSourceIdentifier.builder(pool).build());
    return new Builder(deps, existing);
  }

  private final Dependencies deps;

  /**
   * The log handed to the superclass is fetched once, here, while deps.log() elsewhere fetches it
   * per call.
   */
  DataSourceTargetImpl(Dependencies deps, DataSourceIdentifier id) {
    super(deps.log(), id);
    this.deps = deps;
  }

  /** {@inheritDoc} */
  @Override
  public Configuration conf() {
    final Configuration conf = deps.conf(id());
    return conf;
  }

  /** {@inheritDoc} */
  @Override
  public ConnectionDescriptor connectionDescriptor() throws SQLException {
    return dataSourceConnection().descriptor();
  }

  /** {@inheritDoc} */
  @Override
  public Throwable error() {
    // Validity is not cached: error, isPresent and validity each query the provider again for the
    // current identifier.
    return validity(id()).error();
  }

  /** {@inheritDoc} */
  @Override
  public Connection get() throws SQLException {
    return getConnection();
  }

  /** {@inheritDoc} */
  @Override
  public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
    // A fresh DataSourceConnection is built for each call from whatever pool pool() returns at
    // that moment.
    final DataSourceConnection dataSourceConnection = dataSourceConnection();
    return dataSourceConnection.getConnection(userType);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isPresent() {
    return validity(id()).validity().isPresent();
  }

  /** {@inheritDoc} */
  @Override
  public boolean isValid() {
    return validity().isValid();
  }

  /**
   * Returns a builder that can modify the data source target configuration.
   * 
   * @return a builder that can modify the data source target configuration
   */
  @Override
  public Builder modify() {
    return new Builder(deps, this);
  }

  /** gets the pool for the target */
  public DatabasePool pool() throws SQLException {
    return deps.dataSources().dataSource(id());
  }

  /** {@inheritDoc} */
  @Override
  public ResolvedTarget resolve(ServletRequest request) {
    final String maybePDBIdentifier = firstPathSegment(request);
    // A target whose identifier already names a service or a container counts as resolved and is
    // never narrowed further.
    final boolean resolved = id().service() != null || id().container() != null;
    if (!resolved && !NullOrEmpty.nullOrEmpty(maybePDBIdentifier)) {
      // Container switching is tried first; the segment is upper-cased as the container name, so
      // "pdb1" becomes container "PDB1".
      final boolean supportsContainerSwitch = supportsContainerSwitch();
      if (supportsContainerSwitch) {
        final DataSourceTarget pdbPool = modify().container(maybePDBIdentifier.toUpperCase()).build();
        return checkValidity(maybePDBIdentifier, pdbPool);
      }
      // Without container switching, the service name is the segment followed by
      // db.serviceNameSuffix, case kept, e.g. "sales" with suffix ".svc" gives "sales.svc".
      final Configuration conf = conf();
      if (conf != null) {
        final String value = conf.get("db.serviceNameSuffix");
        if (value != null) {
          final StringBuilder b = new StringBuilder();
          b.append(maybePDBIdentifier);
          b.append(value);
          final String fullyQualifiedServiceName = b.toString();
          final DataSourceTarget pdbPool = modify().service(fullyQualifiedServiceName).build();
          return checkValidity(maybePDBIdentifier, pdbPool);
        }
      }
    }
    // Reached when already resolved, when the segment is null or empty, or when no configuration
    // or no suffix setting is available.
    return null;
  }
  /** {@inheritDoc} */
  @Override
  public boolean supportsSchemaResolution() {
    final Log log = deps.log();
    try {
      // Any failure to reach the descriptor is logged at fine level and reported as not supported.
      return dataSourceConnection().descriptor().supportsSchemaResolution();
    }
    catch (final ConnectionPoolException | SQLException e) {
      log.fine(e);
      return false;
    }
  }

  /** {@inheritDoc} */
  @Override
  public Validity validity() {
    return validity(id()).validity();
  }

  @Override
  protected PoolDataSource dataSource() throws SQLException {
    return pool().dataSource();
  }

  /**
   * VALID gives a resolved target and NOT_PRESENT gives null; in any other state a pool error is
   * rethrown, which resolve does not declare, so it leaves as an unchecked exception, and other
   * errors are logged and give null.
   */
  private ResolvedTarget checkValidity(String maybePDBIdentifier, final DataSourceTarget pdbPool) {
    switch (pdbPool.validity()) {
      case VALID:
        return resolved(maybePDBIdentifier, pdbPool);
      case NOT_PRESENT:
        deps.log().fine("No PDB named: " + pdbPool.id() + " exists");
        return null;
      default:
        final Throwable error = pdbPool.error();
        if (error instanceof ConnectionPoolException) {
          throw pdbPool.errorAs(ConnectionPoolException.class);
        }
        deps.log().fine("Error accessing PDB named: " + pdbPool.id());
        deps.log().fine(error);
        return null;
    }
  }
  private DataSourceConnection dataSourceConnection() throws SQLException {
    final DatabasePool pool = pool();
    final Log log = deps.log();
    final DataSourceConnection dataSourceConnection = new DataSourceConnection(log, pool, id());
    return dataSourceConnection;
  }

  /**
   * Like supportsSchemaResolution, errors reaching the descriptor count as false, so resolve falls
   * back to the service-name route.
   */
  private boolean supportsContainerSwitch() {
    final Log log = deps.log();
    try {
      return dataSourceConnection().descriptor().supportsContainerSwitch();
    }
    catch (final ConnectionPoolException | SQLException e) {
      log.fine(e);
      return false;
    }
  }

  /**
   * All validity questions go through here to the provider, keyed by the given identifier.
   */
  private MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
    return deps.dataSources().validity(id);
  }

}
