package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * JDBC Connection Factory responsible for providing the {@link Connection} to modules.
 * Represents a connectable schema against a database.
 */
public interface SchemaConnectionFactory extends HasConnection {

    /**
     * {@link JDBCAuthenticationMode} used to authenticate 
     * new connections against the underlying database.
     * @return {@link JDBCAuthenticationMode}
     */
	JDBCAuthenticationMode authenticationMode();

	/**
     * Determines if the given user may be used to create authenticated connections
     * @return whether it can connect
     */
	boolean canAuthenticate(String user);

	/**
	 * Does nothing by default; implementations that own resources override it.
	 */
	@Override
	default void close() {}
	
	/**
	 * @return the {@link ConnectionDescriptor} detailing the urls used to establish connections against the
	 * underlying schema.
	 * @throws SQLException if the connection descriptor cannot be obtained.
	 */
	ConnectionDescriptor connectionDescriptor() throws SQLException;
	
	/**
	 * The fully qualified identifier of the schema.
	 */
	DataSourceIdentifier id();

	/**
	 * Injectable connection
	 * @param services Services builder
	 * @param connectionType the {@link ConnectionSchemaType} of the connection
	 * @param constraints dependency constraints for this connection
	 * @return Connection (may be invalid)
	 * @throws ConnectionPoolException can't get connection.
	 * @throws SQLException if obtaining the connection fails
	 */
    Connection inject(Services.Builder services, ConnectionSchemaType connectionType, Set<DependencyConstraints> constraints) throws ConnectionPoolException, SQLException;

	/**
	 * The validity state of the underlying configuration.
	 */
    boolean isValid();

    /**
     * Create a builder initialised from this connection factory
     */
	Builder modify();
	
	/**
	 * Interface defining the building interface for creating {@link SchemaConnectionFactory}s.
	 */
	public interface Builder extends DataSourceIdentifier.Attributes {
		@Override
		Builder container(String container);
		
		@Override
		Builder poolType(PoolType poolType);
		
		@Override
		Builder schemaType(SchemaType schemaType);
		
		@Override
		Builder schema(String schema);
		
		@Override
		Builder schema(String schema, String container);

		@Override
		Builder pool(String pool);
		
		@Override
		Builder service(String service);
		
		/**
		 * Create a new {@link SchemaConnectionFactory}
		 * @return the built {@link SchemaConnectionFactory}
		 */
		SchemaConnectionFactory build();
	}
	
}
