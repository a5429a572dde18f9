/*
 * Resolves a data source target, or a URL base path on a pool, into a SchemaTarget by querying
 * pool configuration tables over a pooled connection. Both public lookups first reduce the target
 * to a pool with no schema, then pass a SchemaKey to one of two loaders: the target loader matches
 * by workspace or schema name, the alias loader by base path. The loaders share SchemaLoader.load,
 * which picks the APEX or ORDS query by pool type, builds a target from the first one or two rows,
 * merges them, and attaches derived crypto keys when required. Every failure is logged and the
 * caller receives null.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.pools.UnsupportedConnectionType;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class SchemaTargetsProvider implements SchemaTargets {
  private final DataSourceTargets dataSources;
  private final Log log;
  private final SchemaAliasLoader schemaAliasLoader;
  private final SchemaTargetLoader schemaTargetLoader;

  /**
   * The outer join pairs each pool_config row with the distinct parsing schemas of its tenant's
   * modules, so a base path whose tenant has no module still matches with a null
   * workspace_identifier; resolveProxySchema replaces that null.
   */
  private static final String APEX_MAPPING_STMT = "select pm.pool_name, pm.workspace_identifier, pm.uri, pm.type, pm.updated,"
      + " pm.tenant_id"
      + " from (select p.pool_name,m.schema_name workspace_identifier,p.uri,p.type,p.updated,"
      + " p.tenant_id from pool_config p"
      + " left outer join (select distinct parsing_schema schema_name, security_group_id tenant_id"
      + " from wwv_flow_rt$modules where security_group_id not in (10,11) ) m"
      + " on m.tenant_id = p.tenant_id) pm where pm.type = 'BASE_PATH' and pm.uri = ?";

  /**
   * Fallback schema set by resolveProxySchema when an APEX row has no parsing schema, or when the
   * REST public user pool it points at is not valid.
   */
  private static final String APEX_SHARED_REST_SERVICES_SCHEMA = "APEX_PUBLIC_USER";

  /**
   * Same join as APEX_MAPPING_STMT, but it filters on the stored workspace name; only the bound
   * value is upper-cased, so the stored name must already be upper case to match.
   */
  private static final String APEX_WORKSPACE_STMT = "select pm.pool_name, pm.workspace_identifier,"
      + " pm.workspace_name, pm.uri, pm.type, pm.updated,"
      + " pm.tenant_id from (select p.pool_name,m.schema_name workspace_identifier,p.workspace_identifier workspace_name,"
      + " p.uri,p.type,p.updated, p.tenant_id from pool_config p"
      + " left outer join (select distinct parsing_schema schema_name, security_group_id tenant_id"
      + " from wwv_flow_rt$modules where security_group_id not in (10,11) ) m"
      + " on m.tenant_id = p.tenant_id)"
      + " pm where pm.workspace_name = upper(?)";

  /**
   * Selecting every column lets hasColumn decide at run time whether the optional identity columns
   * are present.
   */
  private static final String ORDS_MAPPING_STMT = "select * from ords_metadata.unified_pool_config where type = 'BASE_PATH' and uri = ?";
  private static final String ORDS_SCHEMA_STMT = "select * from ords_metadata.unified_pool_config where workspace_identifier = upper(?)";

  /**
   * Oracle error code that isPluggableDatabaseDoesNotExist compares against, so this failure is
   * logged at fine rather than warning.
   */
  private static final int PLUGGABLE_DATABASE_DOES_NOT_EXIST = 65011;

  @Inject
  public SchemaTargetsProvider(Log log, CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
    this.log = log;
    this.dataSources = dataSources;
    this.schemaTargetLoader = new SchemaTargetLoader(cryptoKeys, dataSources);
    this.schemaAliasLoader = new SchemaAliasLoader(cryptoKeys, dataSources);
  }

  @Override
  public SchemaTarget schemaTarget(DataSourceIdentifier schema) {
    DataSourceTarget target = dataSources.target(schema);
    return schemaTarget(target);
  }

  @Override
  public SchemaTarget schemaTarget(DataSourceTarget target) {
    DataSourceTarget pool = pool(target);
    // Validity is checked on the normalized pool, while the schema name still comes from the
    // original target.
    if (pool.isValid() && (pool.supportsSchemaResolution() && target.id().schema() != null)) {
      SchemaTarget value = null;
      try {
        value = schemaTargetLoader.load(new SchemaKey(target));
      } catch (Throwable cause) {
        handleException(pool.id(), target.id().schema(), cause);
      }
      return value;
    }
    return null;
  }

  @Override
  public SchemaTarget schemaTarget(DataSourceTarget target, String schemaAlias) {
    SchemaTarget value = null;
    DataSourceTarget pool = pool(target);
    if (pool.isValid() && pool.supportsSchemaResolution()) {
      try {
        value = schemaAliasLoader.load(new SchemaKey(pool, schemaAlias));
      } catch (Throwable cause) {
        handleException(pool.id(), schemaAlias, cause);
      }
    }
    return value;
  }

  // Exceptions are logged, not propagated.
  private void handleException(DataSourceIdentifier pool, String schemaName, Throwable cause) {
    // An UnsupportedConnectionType is silent only for the pair expected ORACLE with actual
    // EMULATOR; any other combination is warned.
    if (cause instanceof UnsupportedConnectionType) {
      UnsupportedConnectionType e = (UnsupportedConnectionType) cause;
      if (e.expected() != ConnectionType.ORACLE || ConnectionType.EMULATOR != e.actual())
        log.warning(e);
    } else if (cause instanceof IllegalArgumentException) {
      String schemaType = "APEX workspace, or " + Version.INSTANCE.getProductAbbreviation() + " schema";
      log.fine("The specified schema: " + pool + ", " + schemaName + " is not an " + schemaType);
    } else {
      if (isPluggableDatabaseDoesNotExist(cause)) {
        log.fine(cause);
      } else {
        log.warning(cause);
      }
    }
  }

  /**
   * Looks at most two levels down: the pool exception's cause, and one more level when that cause
   * is a ConnectionLabelingException.
   */
  private boolean isPluggableDatabaseDoesNotExist(Throwable t) {
    if (t instanceof ConnectionPoolException) {
      Throwable cause = t.getCause();

      if (cause instanceof ConnectionLabelingException) {
        cause = cause.getCause();
      }

      if (cause instanceof SQLException) {
        SQLException e = (SQLException) cause;
        boolean isPluggableDatabaseDoesNotExist = PLUGGABLE_DATABASE_DOES_NOT_EXIST == e.getErrorCode();
        return isPluggableDatabaseDoesNotExist;
      }
    }
    return false;
  }

  private DataSourceTarget pool(DataSourceTarget target) {

    // A legacy pool resolves against its ORDS_PUBLIC_USER pool when that pool is
    // valid and supports schema resolution, otherwise against its APEX_LISTENER pool.

    boolean isLegacy = target.id().poolType().isLegacy();

    if (isLegacy) {
      DataSourceTarget ordsPool = target.modify().poolType(PoolType.ORDS_PUBLIC_USER).schema(null).build();
      DataSourceTarget apexPool = target.modify().poolType(PoolType.APEX_LISTENER).schema(null).build();

      // The APEX_LISTENER pool is returned even when it is invalid; both callers check isValid
      // before querying.
      DataSourceTarget pool = ordsPool.isValid() && ordsPool.supportsSchemaResolution() ? ordsPool : apexPool;

      return pool;
    }

    // Non-legacy pools keep their pool type and only lose the schema.
    DataSourceTarget pool = target.modify().schema(null).build();
    return pool;
  }

  /**
   * Looks a schema up by URL base path, then applies the APEX fallbacks to the resulting target.
   */
  private static class SchemaAliasLoader extends SchemaLoader {
    protected SchemaAliasLoader(CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
      super(cryptoKeys, APEX_MAPPING_STMT, ORDS_MAPPING_STMT);
    }

    @Override
    protected SchemaTarget load(DataSourceTarget pool, String schemaAlias, ResultSet rs)
        throws SQLException {
      SchemaTarget schemaTarget = schemaTarget(pool, rs);

      // Can be null for APEX rows because of the outer join in APEX_MAPPING_STMT.
      String schemaName = rs.getString("workspace_identifier");

      SchemaTarget resolved = resolveProxySchema(pool, schemaTarget, schemaName);

      return resolved;
    }

    /**
     * Only APEX targets are changed: a null schema becomes APEX_PUBLIC_USER, and a row whose pool
     * type is APEX_REST_PUBLIC_USER, reached through a different pool, falls back to the
     * requesting pool type and the shared schema when that REST pool is not valid. Example:
     * requesting pool APEX_LISTENER, row pool APEX_REST_PUBLIC_USER not valid, result is
     * APEX_LISTENER with APEX_PUBLIC_USER.
     */
    private SchemaTarget resolveProxySchema(DataSourceTarget pool,
        SchemaTarget schemaTarget, String schemaName) {

      PoolType poolType = schemaTarget.id().poolType();

      String resolvedSchemaName = schemaName;
      PoolType resolvedPoolType = poolType;

      if (SchemaType.APEX == schemaTarget.id()
          .schemaType()) {
        if (schemaName == null) {
          resolvedSchemaName = APEX_SHARED_REST_SERVICES_SCHEMA;
        } else if (poolType == PoolType.APEX_REST_PUBLIC_USER
            && pool.id().poolType() != PoolType.APEX_REST_PUBLIC_USER) {
          DataSourceTarget apexRestPublicUser =
              pool.modify().poolType(PoolType.APEX_REST_PUBLIC_USER).build();

          if (apexRestPublicUser.isValid() == false) {
            resolvedPoolType = pool.id().poolType();
            resolvedSchemaName = APEX_SHARED_REST_SERVICES_SCHEMA;
          }
        }
      }
      SchemaTarget resolved = schemaTarget.modify()
          .poolType(resolvedPoolType)
          .schema(resolvedSchemaName)
          .build();
      return resolved;
    }

  }

  /**
   * Identifies a lookup by normalized pool plus lookup string; equals and hashCode compare both
   * fields and allow either to be null.
   */
  private static class SchemaKey {
    final DataSourceTarget pool;
    final String key;

    /**
     * Splits a schema-bearing target into its schema-less pool and the schema name used as the
     * key.
     */
    SchemaKey(DataSourceTarget schema) {
      this(
          schema.modify()
              .schema(null)
              .build(),
          schema.id().schema());
    }

    /**
     * Legacy pools become ORDS_PUBLIC_USER, or APEX_LISTENER when that pool is not valid or cannot
     * resolve schemas. The IllegalStateException raised when neither is valid reaches the catch in
     * schemaTarget and is logged as a warning.
     */
    SchemaKey(DataSourceTarget pool, String key) {
      // Convert legacy pools to modern pool types.
      boolean isLegacy = pool.id().poolType().isLegacy();

      DataSourceTarget normalizedPool = pool.modify().schema(null).build();

      if (isLegacy) {
        normalizedPool = pool.modify().poolType(PoolType.ORDS_PUBLIC_USER).build();

        if ((normalizedPool.isValid() && normalizedPool.supportsSchemaResolution()) == false) {
          normalizedPool = normalizedPool.modify().poolType(PoolType.APEX_LISTENER).build();
        }

        if (normalizedPool.isValid() == false) {
          throw new IllegalStateException();
        }
      }

      this.pool = normalizedPool;
      this.key = key;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      SchemaKey other = (SchemaKey) obj;
      if (pool == null) {
        if (other.pool != null)
          return false;
      } else if (!pool.equals(other.pool))
        return false;
      if (key == null) {
        if (other.key != null)
          return false;
      } else if (!key.equals(other.key))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((pool == null) ? 0 : pool.hashCode());
      result = prime * result + ((key == null) ? 0 : key.hashCode());
      return result;
    }

    /**
     * Becomes the IllegalArgumentException message when no row matches; pool must be non-null
     * here, since pool.id() is called unguarded.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("SchemaCacheIdentifier [pool=");
      builder.append(pool.id());
      builder.append(", schemaName=");
      builder.append(key);
      builder.append("]");
      return builder.toString();
    }

    PoolType poolType() {
      return pool.id().poolType();
    }

  }

  /**
   * Holds the APEX and ORDS query pair; subclasses decide how a row becomes a SchemaTarget.
   */
  private static abstract class SchemaLoader {

    private final String apexQuery;
    private final CryptoKeys cryptoKeys;
    private final String ordsQuery;

    protected SchemaLoader(CryptoKeys cryptoKeys, String apexQuery,
        String ordsQuery) {
      this.cryptoKeys = cryptoKeys;
      this.apexQuery = apexQuery;
      this.ordsQuery = ordsQuery;
    }

    public final SchemaTarget load(SchemaKey key) throws Exception {
      // Both the connection and the statement close when the block exits, including on exceptions.
      try (Connection conn = key.pool.getConnection(); //
          PreparedStatement stmt = prepareQuery(conn, key);) {

        stmt.setString(1, key.key);

        try (ResultSet rs = stmt.executeQuery();) {

          // An empty result means the name is not mapped, which handleException reports at fine
          // level.
          if (rs.next() == false) {
            throw new IllegalArgumentException(key.toString());
          }

          SchemaTarget firstMapping = load(key.pool, key.key, rs);
          SchemaTarget secondMapping = null;

          // At most two rows are read; a second row is merged with the first into a combined
          // target.
          if (rs.next()) {
            secondMapping = load(key.pool, key.key, rs);
            rs.next();
          }

          SchemaTarget schemaTarget;

          if (secondMapping == null) {
            schemaTarget = firstMapping;
          } else {
            schemaTarget = merge(firstMapping, secondMapping);
          }

          DataSourceIdentifier id = schemaTarget.id();
          SchemaType schemaType = id.schemaType();

          // A schema type that needs keys but stores none gets keys derived from the master keys
          // and its identifier string, so every identifier yields its own derivation.
          boolean needsCryptoKeys =
              schemaType.requiresCryptoKeys() && !schemaType.hasOwnCryptoKeys();

          if (needsCryptoKeys) {
            CryptoKeys schemaCryptoKeys = cryptoKeys.derive(id.toString());

            SchemaTarget withCryptoKeys =
                schemaTarget.modify().cryptoKeys(schemaCryptoKeys).build();

            return withCryptoKeys;
          }

          return schemaTarget;
        } catch (SQLException cause) {
          // Before the SQLException is rethrown, ORACLE.verify examines the connection and the
          // failure.
          if (conn != null) {
            ConnectionType.ORACLE.verify(conn, cause);
          }
          throw cause;
        }
      }
    }

    /**
     * APEX_LISTENER pools always use the APEX query; any other pool uses the ORDS query only when
     * it supports schema resolution and otherwise throws IllegalStateException. Example:
     * ORDS_PUBLIC_USER with resolution support gets ordsQuery.
     */
    PreparedStatement prepareQuery(Connection conn, SchemaKey schemaKey) throws SQLException {
      PreparedStatement stmt;

      boolean isApexListenerPool = PoolType.APEX_LISTENER == schemaKey.poolType();

      if (schemaKey.pool.supportsSchemaResolution() && isApexListenerPool == false) {
        stmt = conn.prepareStatement(ordsQuery);
      } else if (isApexListenerPool) {
        stmt = conn.prepareStatement(apexQuery);
      } else {
        throw new IllegalStateException();
      }
      return stmt;
    }

    /**
     * Matches the name case-insensitively and uses 1-based JDBC indexes, so i + 1; true only if
     * the column exists and its value in the current row is non-null.
     */
    protected boolean hasColumn(String columnName, ResultSet rs) throws SQLException {
      ResultSetMetaData metaData = rs.getMetaData();
      for (int i = 0; i < metaData.getColumnCount(); i++) {
        String name = metaData.getColumnName(i + 1);
        if (columnName.equalsIgnoreCase(name)) {
          Object value = rs.getObject(i + 1);
          return value != null;
        }
      }
      return false;
    }

    protected abstract SchemaTarget load(DataSourceTarget pool, String schemaAlias, ResultSet rs)
        throws SQLException;

    protected SchemaTarget schemaTarget(DataSourceTarget target, ResultSet rs)
        throws SQLException {
      PoolType poolType = target.id().poolType();

      // Both identity columns must exist and be non-null in this row before an identity domain is
      // set.
      boolean hasIdentityDomain = hasColumn("identity_domain", rs);
      boolean hasIdentityService = hasColumn("service_name", rs);

      SchemaTargetImpl.Builder schemaTarget = new SchemaTargetImpl.Builder(target);

      SchemaType type = schemaType(poolType, rs);
      schemaTarget.schemaType(type);

      // Schema types that carry their own keys read them from the ENC_KEY and MAC_KEY columns.
      if (type.hasOwnCryptoKeys()) {
        byte[] encryptionKey = rs.getBytes("ENC_KEY");
        byte[] macKey = rs.getBytes("MAC_KEY");

        CryptoKeys.Builder crypto = CryptoKeys.builder();
        crypto.encryptionKey(encryptionKey);
        crypto.macKey(macKey);
        CryptoKeys cryptoKeys = crypto.build();
        schemaTarget.cryptoKeys(cryptoKeys);
      }

      String basePath = rs.getString("uri");
      schemaTarget.basePath(basePath);

      if (type.hasTenantIdentifier()) {
        // No null guard, so a type that reports a tenant identifier needs a non-null tenant_id,
        // otherwise this throws NullPointerException.
        BigInteger tenantId = rs.getBigDecimal("tenant_id").toBigInteger();
        schemaTarget.apexWorkspaceIdentifier(tenantId);
      }

      if (hasIdentityDomain && hasIdentityService) {
        String identityDomain = rs.getString("identity_domain");
        String identityService = rs.getString("service_name");
        schemaTarget.identityDomain(IdentityDomain.identityDomain(identityDomain, identityService));
      }

      return schemaTarget.build();
    }

    /**
     * Combines an ORDS row and an APEX row into one ORDS_AND_APEX target based on the ORDS side.
     * Example: first ORDS, second APEX with workspace 42 gives the ORDS target typed ORDS_AND_APEX
     * with workspace 42. When the first row is not ORDS, the second is taken as the base.
     */
    private SchemaTarget merge(SchemaTarget firstMapping, SchemaTarget secondMapping) {

      if (SchemaType.ORDS_AND_APEX == firstMapping.id().schemaType()) {
        return firstMapping;
      }

      boolean isFirstMappingOrdsSchema = SchemaType.ORDS == firstMapping.id().schemaType();

      SchemaTarget.Builder merged = isFirstMappingOrdsSchema ?
          firstMapping.modify() :
          secondMapping.modify();

      merged.schemaType(SchemaType.ORDS_AND_APEX);

      BigInteger apexWorkspaceId = isFirstMappingOrdsSchema ? secondMapping.apexWorkspaceIdentifier()
          : firstMapping.apexWorkspaceIdentifier();

      merged.apexWorkspaceIdentifier(apexWorkspaceId);

      SchemaTarget result = merged.build();

      return result;
    }

    private SchemaType schemaType(PoolType poolType, ResultSet rs) throws SQLException {

      // The APEX queries have no schema_type column, so APEX_LISTENER pools are treated as APEX
      // without reading it.
      if (poolType == PoolType.APEX_LISTENER) {
        return SchemaType.APEX;
      }
      String text = rs.getString("schema_type");

      SchemaType type = SchemaType.value(text);

      // An unrecognized schema_type counts as APEX when the row has a tenant_id, and stays UNKNOWN
      // otherwise.
      if (SchemaType.UNKNOWN == type) {
        BigDecimal tenant = rs.getBigDecimal("tenant_id");
        BigInteger tenantId = tenant != null ? tenant.toBigInteger() : null;

        return tenantId != null ? SchemaType.APEX : SchemaType.UNKNOWN;
      }
      return type;
    }
  }

  /**
   * Looks a target up by workspace or schema name and stamps the requested name onto the result as
   * its schema.
   */
  private static class SchemaTargetLoader extends SchemaLoader {
    private SchemaTargetLoader(CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
      super(cryptoKeys, APEX_WORKSPACE_STMT, ORDS_SCHEMA_STMT);
    }

    @Override
    protected SchemaTarget load(DataSourceTarget pool, String schemaName, ResultSet rs)
        throws SQLException {
      SchemaTarget schemaTarget = schemaTarget(pool, rs);

      return schemaTarget.modify().schema(schemaName).build();
    }
  }
}
