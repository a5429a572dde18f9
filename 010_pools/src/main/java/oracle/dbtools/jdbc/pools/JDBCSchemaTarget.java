/*
 * Represents one database schema reachable through a JDBCPool, pairing a DataSourceIdentifier with
 * routing attributes (identity domain, crypto keys, base path, workspace identifier) and handing
 * out connections through a DataSourceConnection built from the pool and identifier. Fields are
 * final, so every change goes through modify(), which seeds a Builder with the current values, and
 * build(), which creates a fresh target with its own DataSourceConnection. resolve() uses this to
 * try the first request path segment as a container name, and merge() uses it to adopt another
 * SchemaTarget's routing attributes while keeping this target's pool and identifier.
 */
package oracle.dbtools.jdbc.pools;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletRequest;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.ucp.jdbc.PoolDataSource;

public class JDBCSchemaTarget extends SchemaConnectionFactoryBase implements DataSourceTarget, SchemaTarget, SchemaConnectionFactory {

	/**
	 * Identifier setters each replace id with a rebuilt copy changed in one property, so they can
	 * be called in any order before build().
	 */
	public static class Builder implements DataSourceTarget.Builder, SchemaTarget.Builder, SchemaConnectionFactory.Builder {
		private BigInteger apexWorkspaceIdentifier;
		private String basePath;
		private CryptoKeys cryptoKeys;
		private DataSourceIdentifier id;
		
		/**
		 * Package-private, so builders start from schemaTarget() or modify(); identityDomain
		 * starts as IdentityDomain.none() and the other attributes start as null.
		 */
		Builder(Log log, JDBCPool pool, DataSourceIdentifier id) {
			this.log = log;
			this.pool = pool;
			this.id = id;
		}
		
		@Override
		public JDBCSchemaTarget.Builder apexWorkspaceIdentifier(BigInteger apexWorkspaceIdentifier) {
			this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder basePath(String basePath) {
			this.basePath = basePath;
			return this;
		}
		
		@Override
		public JDBCSchemaTarget build() {
			return new JDBCSchemaTarget(log, pool, id, identityDomain, basePath, cryptoKeys, apexWorkspaceIdentifier);
		}
		
		@Override
		public JDBCSchemaTarget.Builder container(String container) {
			id = id.modify().container(container).build();
			return this;
		}

		@Override
		public JDBCSchemaTarget.Builder cryptoKeys(CryptoKeys cryptoKeys) {
			this.cryptoKeys = cryptoKeys;
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder identityDomain(IdentityDomain identityDomain) {
			// Null becomes IdentityDomain.none(), so a built target never holds a null identity
			// domain, even when merge() passes on another target's null.
			if (identityDomain == null) {
				this.identityDomain = IdentityDomain.none();
			} else {
				this.identityDomain = identityDomain;
			}
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder pool(String pool) {
			id = id.modify().pool(pool).build();
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder poolType(PoolType poolType) {
			id = id.modify().poolType(poolType).build();
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder schema(String schema) {
			id = id.modify().schema(schema).build();
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder schema(String schema, String password) {
			id = id.modify().schema(schema, password).build();
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder schemaType(SchemaType schemaType) {
			id = id.modify().schemaType(schemaType).build();
			return this;
		}
		
		@Override
		public JDBCSchemaTarget.Builder service(String service) {
			id = id.modify().service(service).build();
			return this;
		}
		
		private IdentityDomain identityDomain = IdentityDomain.none();
		private final Log log;
		private final JDBCPool pool;
	}
	
	private final BigInteger apexWorkspaceIdentifier;
	private final String basePath;
	private final CryptoKeys cryptoKeys;
	/**
	 * Created in the constructor from pool.pool() and the final identifier; like log it is
	 * transient, so it is left out of serialization.
	 */
	private final transient DataSourceConnection ds;
	private final IdentityDomain identityDomain;
	private final transient Log log;
	private final JDBCPool pool;
	
	private JDBCSchemaTarget(Log log, JDBCPool pool, DataSourceIdentifier id, IdentityDomain identityDomain, String basePath, CryptoKeys cryptoKeys, BigInteger apexWorkspaceIdentifier) {
		super(log, id);
		this.log = log;
		this.pool = pool;
		this.identityDomain = identityDomain;
		this.basePath = basePath;
		this.cryptoKeys = cryptoKeys;
		this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
		// Each construction, including every modify().build(), wraps the pool's data source anew
		// for the given id, so a container or schema change gets its own DataSourceConnection.
		this.ds = new DataSourceConnection(log, pool.pool(), id);
	}

	@Override
	public BigInteger apexWorkspaceIdentifier() {
		return apexWorkspaceIdentifier;
	}
	
	@Override
	public String basePath() {
		return basePath;
	}
	
	public Configuration conf() {
		return pool.conf();
	}
	
	public ConnectionDescriptor connectionDescriptor() throws SQLException {
		return ds.descriptor();
	}
	
	@Override
	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}
	
	public Throwable error() {
		return null;
	}
	
	public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
		return ds.getConnection(userType);
	}
	
	@Override
	public IdentityDomain identityDomain() {
		return identityDomain;
	}
	
	public boolean isPresent() {
		return true;
	}

	public boolean isValid() {
		// Validity follows the pool alone, not this schema's identifier; validity() maps it to
		// VALID or INVALID.
		return pool.isValid();
	}
	
	public Log log() {
		return log;
	}
	
	@Override
	public Builder modify() {
		// The identifier comes from id() in the base class; log and pool are passed on, so the
		// rebuilt target shares them with this one.
		return new Builder(log, pool, id())
				.identityDomain(identityDomain)
				.cryptoKeys(cryptoKeys)
				.basePath(basePath)
				.apexWorkspaceIdentifier(apexWorkspaceIdentifier);
	}
	
	public JDBCPool pool() {
		return pool;
	}
	
	/**
	 * Resolves only when the identifier names neither a service nor a container, the first path
	 * segment is non-empty and the pool supports container switching. Example: an identifier with
	 * no service or container and segment "pdb1" yields a copy with container "PDB1", and
	 * resolved("pdb1", copy) is returned with the segment in its original case.
	 */
	@SuppressWarnings("resource")
	public ResolvedTarget resolve(ServletRequest request) {
		String maybePDBIdentifier = firstPathSegment(request);
		boolean resolved = id().service() != null || id().container() != null;
		if (resolved || NullOrEmpty.nullOrEmpty(maybePDBIdentifier) || !pool.supportsContainerSwitch()) {
			return null;
		}
		JDBCSchemaTarget pdb = modify().container(maybePDBIdentifier.toUpperCase()).build();
		try {
			// only resolves if a connection to the container can be obtained
			try(
				Connection conn = pdb.getConnection(); 
			) {
				// The connection only proves the container is reachable; try-with-resources closes
				// it right after the result is built.
				return resolved(maybePDBIdentifier, pdb);
			}
		} catch (ConnectionPoolConfigurationException | SQLException e) {
			// A configuration or SQL failure means the segment is not a usable container, so
			// control falls through to the null return.
			;
		}
		return null;
	}
	
	public boolean supportsSchemaResolution() {
		return ds.descriptor().supportsSchemaResolution();
	}

	@Override
	public String toString() {
		// basePath and pool are not part of the text.
		return "JDBCSchemaTarget [apexWorkspaceIdentifier=" + apexWorkspaceIdentifier
				+ ", cryptoKeys=" + cryptoKeys
				+ ", ds=" + ds
				+ ", id=" + id()
				+ ", identityDomain=" + identityDomain
				+ ", log=" + log + "]";
	}
	
	public Validity validity() {
		return isValid() ? Validity.VALID : Validity.INVALID;
	}
	
	protected PoolDataSource dataSource() throws SQLException {
		return ds.dataSource();
	}
	
	/**
	 * Yields a target with identity domain none and null base path, crypto keys and workspace
	 * identifier.
	 */
	public static JDBCSchemaTarget schemaTarget(Log log, JDBCPool pool, DataSourceIdentifier id) {
		return new Builder(log, pool, id).build();
	}
	
	public JDBCSchemaTarget merge(SchemaTarget schema) {
		// All four routing attributes come from schema, nulls included, while log, pool and
		// identifier stay this target's own.
		JDBCSchemaTarget merged = modify()
			.apexWorkspaceIdentifier(schema.apexWorkspaceIdentifier())
			.basePath(schema.basePath())
			.cryptoKeys(schema.cryptoKeys())
			.identityDomain(schema.identityDomain())
		.build();
		return merged;
	}
}
