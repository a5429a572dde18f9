/*
 * Supplies shared behaviour for schema connection factories, with subclasses providing the
 * configuration through conf() and the pool data source through dataSource(). The authentication
 * mode and the proxy-user check read conf() on each call, so they follow configuration changes.
 * inject opens a connection and registers it, the connection descriptor and this factory with a
 * services builder under each given constraint. The connection is closed if any step fails.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

public abstract class SchemaConnectionFactoryBase implements SchemaConnectionFactory {
	protected final Log log;
	private final DataSourceIdentifier id;

	protected SchemaConnectionFactoryBase(Log log, DataSourceIdentifier id) {
		this.log = log;
		this.id = id;

	}

	/**
	 * Any id with a container gets DISABLED regardless of configuration; otherwise the mode comes
	 * from conf().
	 */
	@Override
	public JDBCAuthenticationMode authenticationMode() {
		//only container MT connection should be disabled
		if (id().container() != null) {
			//refuse to support here
			return JDBCAuthenticationMode.DISABLED;
		}
		return JDBCAuthenticationMode.authenticationMode(conf());
	}
	
	@Override
	public boolean canAuthenticate(String user) {
		if(user == null) {
			return false;
		}
		// Names are trimmed and upper-cased before lookup, so " apex_public_user" matches
		// APEX_PUBLIC_USER; list entries, trimmed by the comma split, are compared ignoring case.
		String normalized = user.trim().toUpperCase();
		for (String entry : blackListed()) {
			if (normalized.equalsIgnoreCase(entry)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Combines two comma-separated settings, the second falling back to a built-in list when
	 * unset; the LinkedHashSet drops duplicates while keeping order, and the set is rebuilt from
	 * conf() on every call.
	 */
	private Set<String> blackListed() {
		Set<String> blackListed = new LinkedHashSet<>();
		Iterables.add(blackListed, Iterables.iterable(Text.commaDelimited(conf().get("db.proxyBlackList", ""))));
		Iterables.add(blackListed,
				Iterables.iterable(Text.commaDelimited(conf().get("jdbc.auth.blackList",
						"ORDS_PUBLIC_USER, ORDS_METADATA, APEX_REST_PUBLIC_USER, APEX_LISTENER, APEX_PUBLIC_USER"))));
		return blackListed;
	}
	
	@Override
	public final DataSourceIdentifier id() {
		return id;
	}

	@Override
	public Connection inject(Services.Builder services, ConnectionSchemaType connectionType, Set<DependencyConstraints> constraints)
			throws ConnectionPoolException, SQLException, IllegalStateException {
		// Declared outside the try so each catch can close a connection opened before a later step
		// failed.
		Connection conn = null;
		try {
			conn = getConnection(connectionType);
			// With an empty constraint set the connection is returned but nothing is registered.
			for (DependencyConstraints constraint : constraints) {
				services.set(Connection.class, conn, constraint);
				services.set(ConnectionDescriptor.class, connectionDescriptor(), constraint);
				services.set(SchemaConnectionFactory.class, this, constraint);
			}
			//inject clean datasource if it exists
			PoolDataSource ds = dataSource();
			if (ds != null && constraints.contains(DependencyConstraints.NO_CONSTRAINTS)) {
				services.set(PoolDataSource.class, ds);
			} 
			return conn;
		} catch (ConnectionPoolException e) {
			Closeables.close(conn);
			switch (e.error()) {
			// A missing configuration is not treated as an error: the connection is closed and
			// null is returned, so callers must handle a null result.
			case CONFIGURATION_DOES_NOT_EXIST:
				return null;
			default:
				log.warning(e);
				throw e;
			}
		} catch (SQLException e) {
			Closeables.close(conn);
			throw e;
		} catch (Throwable t) {
			// Any other failure, including unchecked ones from the services builder, is wrapped in
			// IllegalStateException after the connection is closed.
			Closeables.close(conn);
			throw new IllegalStateException(t);
		}
	}

	@Override
	public String toString() {
		return id.toString();
	}

	protected abstract Configuration conf();
	
	protected abstract PoolDataSource dataSource() throws SQLException;
}
