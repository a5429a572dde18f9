/*
 * Narrows a URL mapping bound to a data source pool, and optionally a schema, into the most
 * specific mapping for each request, then fills that request's service scope. resolve tries a
 * pluggable database match, then a schema alias taken from the first path segment, or looks up a
 * schema type that is still UNKNOWN. A result that still has no schema may be switched to a PL/SQL
 * gateway mapper and a target that connects as the gateway user. addServices then injects the
 * authenticated schema, connections chosen by schema type or URL pattern, configuration overrides,
 * crypto keys, workspace id, realm, identity domain and target identifier. Every narrowed mapping
 * is a new instance built through modify().
 */
package oracle.dbtools.url.mapping.db;

import static java.util.Objects.requireNonNull;
import static oracle.dbtools.common.di.DependencyConstraints.NO_CONSTRAINTS;
import static oracle.dbtools.common.di.DependencyConstraints.named;
import static oracle.dbtools.common.jdbc.provider.ConnectionSchemaType.ADMINISTRATOR;
import static oracle.dbtools.common.jdbc.provider.ConnectionSchemaType.CDB_ADMINISTRATOR;
import static oracle.dbtools.common.jdbc.provider.ConnectionSchemaType.DEFAULT;
import static oracle.dbtools.common.pools.NamedConnections.NAMED_ADMIN_CONSTRAINT;
import static oracle.dbtools.common.pools.NamedConnections.NAMED_APEX_WORKSPACE_ID_CONSTRAINT;
import static oracle.dbtools.common.pools.NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT;
import static oracle.dbtools.common.pools.NamedConnections.NAMED_PLSQL_CONSTRAINT;
import static oracle.dbtools.common.pools.PoolType.APEX_REST_PUBLIC_USER;
import static oracle.dbtools.common.pools.PoolType.ORDS_PUBLIC_USER;
import static oracle.dbtools.common.pools.PoolType.PLSQL;
import static oracle.dbtools.common.util.Iterables.first;
import static oracle.dbtools.common.util.PrimitiveTypes.valueOf;
import static oracle.dbtools.http.servlet.UriRequest.uriRequest;

import java.security.Principal;
import java.sql.SQLException;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainConstraint;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchema;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.MaybeInjectable;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.URLMappingMessages;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * A base class for implementing URL mappings that resolve against a data source
 * pool and schema. At its most basic, the assigned data source pool
 * identifies the reachable schemas. The basic path maps to the specified
 * schema. More complex instances arise when URLs are resolved dynamically. For
 * example, a mapping that captures all requests to /ords/[alias]/[x] maps to
 * the data source for the specified alias.
 */
public abstract class DatabaseURLMappingBase extends URLMappingBase implements DatabaseURLMapping {

	/**
	 * Shared collaborators (log, request mappers, connection patterns, schema targets,
	 * authenticated schemas) that resolve, addServices and the lookup helpers read on every call.
	 */
	protected final DatabaseURLMappingDependencies deps;
	
	/**
	 * Pool and schema identity. A null id().schema() marks a pool-only mapping for both
	 * isPoolOnlyMapping and schemaType().
	 */
	protected final DataSourceTarget target;
    
    /**
     * Schema metadata such as identity domain, crypto keys and APEX workspace id. It may be null
     * for a pool-only mapping, so readers go through schema() and check for null where needed.
     */
    private final SchemaTarget schema;
    
    /**
     * Schema forced for APEX static resource requests and for PL/SQL gateway connections proxied
     * through the APEX REST pool.
     */
    private static final String DEFAULT_PROXY_PLSQL_GATEWAY_USER = "APEX_PUBLIC_USER";
    
    protected DatabaseURLMappingBase(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceTarget target, SchemaTarget schema) {
        super(mapper);
        this.deps = deps;
        this.target = target;
        this.schema = schema;
    }
    
    @Override
    public abstract BuilderBase modify();
    
    /**
     * Keeps the schema target but resets its type to UNKNOWN and clears the workspace id, base
     * path and crypto keys. Other schema fields, such as the identity domain, carry over
     * unchanged. A mapping with no schema defers to the base refresh.
     */
    @Override
    public URLMapping refresh() {
        
        SchemaTarget schema = schema();
        
        if (schema != null) {
            
            SchemaTarget unknown = schema.modify()
                .schemaType(SchemaType.UNKNOWN)
                .apexWorkspaceIdentifier(null)
                .basePath(null)
                .cryptoKeys(null)
                .build();
            
            DatabaseURLMapping refreshed = modify()
                .schema(unknown)
                .build();
            
            return refreshed;
        }
        
        return super.refresh();
        
    }
    
    /**
     * Has three entry cases: a pool-only mapping, a mapping whose schema type is UNKNOWN, and a
     * schema mapping inside a container. Each case may replace this mapping with a narrower one.
     * Any result that is still pool-only then gets the PL/SQL gateway check below. The return
     * value can be null, either from resolveSchemaType or from the legacy-pool rule.
     */
    @Override
    public URLMapping resolve(ServletRequest request) throws TargetNotAvailableException {
        
        RequestMappers requestMappers = deps.requestMappers;
        Log log = deps.log;
        ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;
        
        DatabaseURLMapping chosen = this;
        
        DatabaseURLMapping pdbMapping;
        DatabaseURLMapping schemaMapping;
        
        RequestMapper mapper = mapper(); // as passed in
        
        // A PDB match takes precedence. Only when none is found is the first segment of the
        // mapper-relative path tried as a schema alias. For example, if the remaining path is
        // hr/emp, the alias tried is "hr".
        if (isPoolOnlyMapping(this)) { // represents a pool
            
            pdbMapping = checkPDBMapping(mapper, target, request);
            
            if (pdbMapping == null) {
                
                ServletRequest modified = modified(mapper, request);
                
                // checkschemamapping
                String schemaAlias = firstPathSegment(modified);
                schemaMapping = checkSchemaMapping(mapper, request, target, schemaAlias);
                
                if (schemaMapping != null) {
                    chosen = schemaMapping;
                }
            } 
            else {
                log.finest("mapped as PDB mapping");
                chosen = pdbMapping;
            }
        } 
        else if (SchemaType.UNKNOWN == schemaType()) { // we don't know what the schema type is

            // Without a container the schema type is looked up directly. With one, the first path
            // segment is first tried as a schema alias under the bare pool, and that alias wins
            // over this mapping's own schema.
            DataSourceIdentifier id = id();
            
            if (id.container() == null) {
                
                chosen = resolveSchemaType(this);
                
            } else {
                
                ServletRequest modified = modified(mapper, request);
                // Clearing the schema makes the alias lookup run against the pool itself rather
                // than against the currently bound schema.
                DataSourceTarget poolOnly = target.modify().schema(null).build();
                String schemaAlias = firstPathSegment(modified);
                
                schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
                
                if (null == schemaMapping) {
                    chosen = resolveSchemaType(this);
                } else {
                    chosen = schemaMapping;
                }
            }
        } 
        else if (id().container() != null) {
            
            ServletRequest modified = modified(mapper, request);
            DataSourceTarget poolOnly = target.modify()
                    .schema(null) // reset to pool
                    .build();
            
            String schemaAlias = firstPathSegment(modified);
            
            schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
            
            if (schemaMapping != null) {
                chosen = schemaMapping;
            }
            
        }
        
        // Only a mapping without a schema is considered for the PL/SQL gateway. chosen can already
        // be null here after resolveSchemaType.
        if (chosen != null && isPoolOnlyMapping(chosen)) { 
            
            RequestMapper chosenMapper = chosen.mapper();
            
            // A mapper that is already the PL/SQL one is left alone, so the PL/SQL wrapping is
            // never applied twice.
            if (!requestMappers.isPLSQLMapper(chosenMapper)) {
                
                RequestMapper plsqlMapper = requestMappers.plsql(chosenMapper);
                
                // When the PL/SQL form of the mapper matches, the mapping switches to that mapper.
                // Its target is then adjusted so the connection is made as the gateway user.
                if (plsqlMapper.matches(request)) {
                    
                    DatabaseURLMapping plsqlMapping = chosen.modify()
                            .mapper(plsqlMapper)
                            .build();
                
                DatabaseURLMapping resolvedPlsqlMapping = checkHowToConnectToPLSQLGatewayUser(plsqlMapping);
                chosen = resolvedPlsqlMapping;
                } else {
                    // The connection type is taken from the URL patterns, tested against the
                    // mapper-relative request. A null result here makes resolve return no mapping
                    // for this request.
                    ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(chosenMapper.modified(request));
                    if (connectionType == null || ConnectionSchemaType.DEFAULT == connectionType) {
                        // no correct connection will fail
                        // for a legacy connection the issue may be that there is no default schema
                        chosen = chosen.target().id().poolType().isLegacy() ? null : chosen;
                    }
                }
            }
        }
        
        // This is an identity comparison, so only an actual narrowing is logged.
        if (chosen != this) {
            log.finest("Resolved partial url mapping: " + this + " to: " + chosen);
        }
        
        return chosen;
    }
    
    /**
     * The pool is resolved first because an APEX static resource request can swap in a different
     * pool, and every PoolInjector injection then uses that pool. Steps that follow depend on this
     * order: the authenticated schema is found before the PL/SQL gateway connection, which may be
     * built from it.
     */
    @Override
    protected void addServices(ServletRequest request, Services.Builder services) {
        
        Log log = deps.log;
        ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;
        
        SchemaTarget schema = schema();
        MaybeInjectable injectable = injectable();
        
        DataSourceTarget pool = resolveAPEXStaticResourcesPool(request);
        
        PoolInjector poolInjector = new PoolInjector(log, pool, services);
        
        JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(request, pool);
        
        if (authenticatedSchema != null) {
            services.set(JDBCAuthenticatedSchema.class, authenticatedSchema);
        }
        
        // The injectable comes from the schema type, or from the pool type when the mapping is
        // pool-only. It decides whether a default connection is injected with its own constraints.
        boolean injectsConnection = injectable.injectsConnection();
        
        if (injectsConnection) {
            
            poolInjector.inject(DEFAULT, injectable.injectionConstraints());
            
        }
        
        // A request that matches the PL/SQL gateway also gets a connection registered under the
        // PL/SQL name. This is in addition to any default connection.
        if (matchesPLSQLRequest(request)) {
            
            injectPLSQLGatewayConnection(services, authenticatedSchema, poolInjector);
            
        }
        
        // With no injected default, a URL pattern may still ask for an administrator connection.
        // The pool's CDB or PDB kind must match first, otherwise a ForbiddenException is raised.
        if (!injectsConnection) {
            
            ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(mapper().modified(request));
            if (connectionType != null && DEFAULT != connectionType) {
                // if a connection is asked for and it's not going to be a default
                // then we should check that it is available
                
                switch (connectionType) {
                    case CDB_ADMINISTRATOR:
                    	checkCorrectConnectionType(true);
                        poolInjector.inject(CDB_ADMINISTRATOR, NAMED_CDB_ADMIN_CONSTRAINT);
                        break;
                    default:
                    	checkCorrectConnectionType(false);
                        poolInjector.inject(ADMINISTRATOR, NAMED_ADMIN_CONSTRAINT);
                        break;
                }
            }
        }
            
        // Configuration comes from the resolved pool, which may differ from target. It is layered
        // over the settings already in the request scope and then injected. A missing
        // configuration fails at once with a NullPointerException.
        Configuration conf = pool.conf();
        requireNonNull(conf);
        
        Services existing = ServletRequests.getInstance().services(request);
        ConfigurationSettings existingSettings = existing.acquire(ConfigurationSettings.class);
        ConfigurationSettings settings = existingSettings.override(conf);
        settings.inject(services);
        
        // Crypto keys are set only for schema types that require them. Otherwise the type is
        // explicitly ignored, so it is not resolved from elsewhere.
        SchemaType type = schemaType();
        
        if (type != null && type.requiresCryptoKeys()) {
            services.set(CryptoKeys.class, schema.cryptoKeys(), NO_CONSTRAINTS);
        } else {
            services.ignore(CryptoKeys.class);
        }
        
        if (type != null && type.hasTenantIdentifier()) {
            injectApexWorkspaceDependencies(services);
        }
        
        // The realm combines this mapping's own target id with the resolved pool's configuration.
        String authenticationRealm = authenticationRealm(target.id(), conf);
        
        injectPLSQLAuthenticationChallenge(services, authenticationRealm);
        
        injectIdentityDomainConstraint(services);
        
        injectURLMappingTargetIdentifer(services);
        
    }
    
    /**
     * Applies only to APEX static resource requests. If the target has a schema other than
     * APEX_PUBLIC_USER (compared ignoring case), the same pool with schema APEX_PUBLIC_USER is
     * returned, for example HR becomes APEX_PUBLIC_USER. Otherwise the result of the PL/SQL
     * gateway check is returned. Every other request uses target unchanged.
     */
    private DataSourceTarget resolveAPEXStaticResourcesPool(ServletRequest request) {
        
        HttpServletRequest req = mapper().modified(request);
        
        // special case
        if (PLSQLRequests.matchesAPEXStaticResource(req)) {
            
            DataSourceTarget modified = checkHowToConnectToPLSQLGatewayUser(target);
            
            DataSourceIdentifier id = target.id();
            String schema = id.schema();
            boolean hasSchema = schema != null;
            
            if (hasSchema && !DEFAULT_PROXY_PLSQL_GATEWAY_USER.equalsIgnoreCase(schema)) {
                
                DataSourceTarget forcedApexUser = target.modify()
                    .schema(DEFAULT_PROXY_PLSQL_GATEWAY_USER)
                    .build();
                
                return forcedApexUser;
            }
            
            return modified;
            
        }
        
        return target;
        
    }
    
    /**
     * Runs only when the container has set no principal; if one is present the method returns
     * null. An authenticated schema already in the request's service scope is reused. Otherwise
     * HTTP Basic credentials are authenticated against the given target, and that result may also
     * be null. The request must be an HttpServletRequest because of the cast.
     */
    protected JDBCAuthenticatedSchema authenticatedSchema(ServletRequest request, DataSourceTarget target) {
        
        JDBCAuthenticatedSchemas authenticatedSchemas = deps.authenticatedSchemas;
        
        HttpServletRequest req = (HttpServletRequest) request;
        
        if (req.getUserPrincipal() == null) {
            
            Services services = (Services)request.getAttribute(Services.SERVICES_ATTRIBUTE);
            
            if (services != null) {
                
                JDBCAuthenticatedSchema existing = first(services.acquireAll(JDBCAuthenticatedSchema.class, NO_CONSTRAINTS, true));
                
                if (existing != null) {
                    return existing;
                }
                
            }
            
            CallbackHandler handler = new HttpBasicAuthentication(req);
            
            JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchemas.authenticate(target, handler);
            
            return authenticatedSchema;
            
        }
        
        return null;
        
    }

    /**
     * An explicit security.basic.realm always wins. Without one, the product name becomes the
     * realm only when the PL/SQL gateway is enabled and jdbc.auth.enabled is true. For example, a
     * PLSQL pool with jdbc.auth.enabled=true and no realm yields the product name. Otherwise the
     * result is null and no Basic challenge is issued.
     */
    protected String authenticationRealm(DataSourceIdentifier id, Configuration conf) {
        
        boolean dbAuthEnabled = databaseAuthenticationEnabled(conf);
        
        String authenticationRealm = conf.get("security.basic.realm");
        
        if (authenticationRealm == null && isPLSQLGatewayEnabled(id, conf) && dbAuthEnabled) { // demand DB authentication
            
            String defaultRealm = Version.INSTANCE.getProductName();
            return defaultRealm;
            
        }
        
        return authenticationRealm;
        
    }

    /**
     * Never returns null: a pool-only mapping gets IdentityDomain.none().
     */
    protected IdentityDomain identityDomain() {
        
        if (schema() == null) { // no identity domain for pool only
            return IdentityDomain.none();
        }
        
        return schema().identityDomain();
        
    }
    
    /**
     * An IdentityDomain is always registered. The authorization constraint is added only when a
     * real domain is present, so only then are requests limited to it.
     */
    protected void injectIdentityDomainConstraint(Services.Builder builder) {
        
        IdentityDomain identityDomain = identityDomain();
        
        builder.set(IdentityDomain.class, identityDomain, NO_CONSTRAINTS);
        
        if (identityDomain.hasIdentityDomain()) {
            IdentityDomainConstraint constraint = new IdentityDomainConstraint(identityDomain);
            builder.add(AuthorizationConstraint.class, constraint, NO_CONSTRAINTS);
        }
        
    }

    /**
     * The realm is published as a String named security.basic.realm. Nothing is registered when
     * the realm is null.
     */
    protected void injectPLSQLAuthenticationChallenge(Services.Builder builder, String authenticationRealm) {
        
        if (authenticationRealm != null) {
            
            DependencyConstraints constraint = named("security.basic.realm");
            builder.set(String.class, authenticationRealm, constraint);
            
        }
        
    }
    
    /**
     * The gateway counts as enabled either when the pool type is PLSQL or when
     * plsql.gateway.enabled is true. That setting defaults to false.
     */
    protected boolean isPLSQLGatewayEnabled(DataSourceIdentifier id, Configuration conf) {
        
        return PLSQL == id.poolType() || valueOf(conf.get("plsql.gateway.enabled", "false"), Boolean.class);
        
    }
    
    protected boolean isPLSQLGatewayEnabled(DataSourceTarget target) {
        
        DataSourceIdentifier id = target.id();
        Configuration conf = target.conf();
        
        return isPLSQLGatewayEnabled(id, conf);
        
    }
    
    /**
     * The match uses the mapper-relative request, so the mapping's own base path is already
     * stripped.
     */
    protected boolean matchesPLSQLRequest(ServletRequest request) {
        
        ServletRequest modified = mapper().modified(request);
        
        return PLSQLRequests.matches(modified);
        
    }
    
    /**
     * First validates and attaches the identity domain. When an authenticated schema exists, it
     * may run HTTP Basic authentication against target. The request is then rebuilt so downstream
     * code sees the schema's principal, but only when it is an ImmutableHttpServletRequest.
     * Otherwise the domain-bearing request is returned as is.
     */
    @Override
    protected ServletRequest modify(ServletRequest request) {
        
        IdentityDomain identityDomain = identityDomain();
        HttpServletRequest withIdentityDomain = IdentityDomains.instance().validateAndAddIdentityDomain(request, identityDomain);
        
        JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(request, target);
        
        if (authenticatedSchema != null && withIdentityDomain instanceof ImmutableHttpServletRequest) {
            
            ImmutableHttpServletRequest req = (ImmutableHttpServletRequest)withIdentityDomain;
            
            HttpServletRequest withSchemaPrincipal = req.modify()
                    .principal(authenticatedSchema.principal())
                    .build();
            
            return withSchemaPrincipal;
        }
        
        return withIdentityDomain;
        
    }
    
    /**
     * A 401 becomes a plain 401 unless the schema type requires crypto keys. A PL/SQL 404 is
     * turned into a Basic challenge when a realm is configured and the caller's principal does not
     * satisfy it. All other errors go to the base handling.
     */
    @Override
    protected ServletResponseException onServletResponseException(ServletRequest request, ServletResponseException e) {
        
        SchemaType schemaType = schemaType();
        
        if (e instanceof UnauthorizedException && (schemaType == null || !schemaType.requiresCryptoKeys())) { // TODO abstract this to SchemaType
            
            UnauthorizedException unauthorized = (UnauthorizedException)e;
            
            return new PlainUnauthorizedException(unauthorized);
        }
        
        if (matchesPLSQLRequest(request) && e instanceof NotFoundException) {
        
            Services scope = services(request);
            Configuration conf = scope.acquire(Configuration.class);
            
            String realm = authenticationRealm(target.id(), conf); // check configuration for realm
            
            if (realm != null) {
                
                HttpBasicChallengeConstraint constraint = new HttpBasicChallengeConstraint(realm);
                
                HttpServletRequest req = (HttpServletRequest)request;
                
                Principal principal = req.getUserPrincipal();
                
                if (!constraint.authorized(principal)) {
                    return new PlainUnauthorizedException(new UnauthorizedException(null, constraint.challenges(), new Reason[0]));
                }
                
            }
            
        }
        
        return super.onServletResponseException(request, e);
    }
    
    protected SchemaTarget schema() {
        return schema;
    }
    
    /**
     * Uses the schema type when one exists, otherwise falls back to the pool type.
     */
    private MaybeInjectable injectable() {
        
        SchemaType schemaType = schemaType();
        
        return schemaType == null ? target.id().poolType() : schemaType;
        
    }

    /**
     * Returns null for a pool-only target even when the id carries a schema type.
     */
    protected SchemaType schemaType() {
        
        if (target.id().schema() == null) {
            return null;
        }
        
        return target.id().schemaType();
    }
    
    /**
     * Compares the pool's CDB flag with the expected kind. A CDB request on a PDB raises
     * NOT_A_CDB, and an admin request on a CDB raises NOT_A_PDB, both as 403. A SQLException while
     * reading the descriptor becomes an IllegalStateException.
     */
    private void checkCorrectConnectionType(boolean cdbExpected) throws ForbiddenException {
        try {
            boolean isCDB = target.connectionDescriptor().isCDB();
            if (cdbExpected && (isCDB == false)) {
                throw new ForbiddenException(new Reason[] {Reason.reason("url", new TranslatableMessage(
                        URLMappingMessages.class, "NOT_A_CDB", "", new Object[0]))});
            } else if ((cdbExpected == false) && isCDB) {
                throw new ForbiddenException(new Reason[] {Reason.reason("url", new TranslatableMessage(
                        URLMappingMessages.class, "NOT_A_PDB", "", new Object[0]))});
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When the target comes back as the same instance, the original mapping is returned without
     * rebuilding.
     */
    private DatabaseURLMapping checkHowToConnectToPLSQLGatewayUser(DatabaseURLMapping plsqlMapping) {

        
        DataSourceTarget target = plsqlMapping.target();
        
        DataSourceTarget maybeModified = checkHowToConnectToPLSQLGatewayUser(target);
        
        if (target == maybeModified) {
            return plsqlMapping;
        }
        
        return plsqlMapping.modify()
                .target(maybeModified)
                .build();
    }
    
    // Returns a pool with a pool type to connect to APEX_PUBLIC_USER
    private DataSourceTarget checkHowToConnectToPLSQLGatewayUser(DataSourceTarget target) {
        
        // Checked in this order: a gateway-enabled pool has its schema stripped; then, with no
        // schema, a proxy through the APEX REST pool is tried, then a direct gateway pool.
        // Otherwise the target is returned unchanged. For example, a legacy pool with no schema,
        // the gateway disabled and an APEX REST pool with db.proxyPlSqlGateway=true yields the
        // APEX_REST_PUBLIC_USER pool with schema APEX_PUBLIC_USER.
        DataSourceIdentifier id = target.id();
        
        String schema = id.schema();
        boolean hasSchema = schema != null;
        boolean isPLSQLGatewayEnabled = PLSQL == id.poolType()
                || isPLSQLGatewayEnabled(target);
        
        if (isPLSQLGatewayEnabled) { // a PLSQL pool or PLSQL gateway enabled via target.
            
            if (hasSchema) { // plsql pools don't support schema
                
                DataSourceTarget poolOnly = target.modify()
                        .schema(null) // plsql pools don't support schema
                        .build();
                
                return poolOnly;
                
            }
            
            return target;
            
        }
        
        boolean isLegacyPool = id.poolType().isLegacy();
        // These probes build pool-only variants of the same pool under other pool types. They run
        // only for legacy pools; for any other pool both flags are simply false.
        boolean plsqlPoolIsPresent = isLegacyPool && target.modify().poolType(PLSQL).schema(null).build().isPresent();
        boolean apexRestPoolIsPresent = isLegacyPool && target.modify().poolType(APEX_REST_PUBLIC_USER).schema(null).build().isPresent();
        
        if (plsqlPoolIsPresent && PLSQL == id.poolType()) {
            return target;
        }
        
        DataSourceTarget modified = null;
        
        if (apexRestPoolIsPresent && !hasSchema) {
            
            // plsql with no schema name, look up via the REST pool
            
            DataSourceTarget apexPlsqlGateway = plsqlGatewayViaAPEX(target);
            
            modified = apexPlsqlGateway;
        }
        
        if (modified == null && !hasSchema) { // if we have a schema target we don't want to accidentally connect as another user. do nothing
            
            modified = plsqlGatewayViaDirectConnection(target);
        }
        
        if (modified == null) {
            
            return target;
        }
        
        return modified;
    }
    
    /**
     * Lets the pool resolve the request to a pluggable database, then extends the mapper by the
     * matched base path. An alias inside that database wins; otherwise a pool-only mapping for the
     * PDB is built. A ConnectionPoolException is logged and yields null, so resolve falls back to
     * the schema alias.
     */
    private DatabaseURLMapping checkPDBMapping(RequestMapper mapper, DataSourceTarget pool, ServletRequest request) {
        
        Log log = deps.log;
        
        DatabaseURLMapping chosen = null;
        
        ServletRequest modified = modified(mapper, request);
        
        DataSourceTarget.ResolvedTarget resolved = pool.resolve(modified);
        
        if (resolved != null) {
            
            DataSourceTarget pdbPool = resolved.target();
            RequestMapper pdbMapper = compose(mapper, request, resolved.basePath());
            
            ServletRequest modifiedRequest = modified(pdbMapper, request);
            String schemaAlias = firstPathSegment(modifiedRequest);
            
            try {
                
                DatabaseURLMapping schemaMapping = checkSchemaMapping(pdbMapper, request, pdbPool, schemaAlias);
                
                if (schemaMapping == null) {
                    chosen = modify()
                        .mapper(pdbMapper)
                        .target(pdbPool)
                        .build();
                } else {
                    chosen = schemaMapping;
                }
            } catch (ConnectionPoolException e) {
                log.fine(e);
                
                // ignore for now
            }
            
        }
        
        return chosen;
    }
    
    /**
     * A null alias, or one unknown to the pool, yields null. A hit extends the mapper by the alias
     * and keeps the current identity domain. Pool errors that mean does-not-exist also yield null,
     * while any other pool error becomes a TargetNotAvailableException.
     */
    private DatabaseURLMapping checkSchemaMapping(RequestMapper mapper, ServletRequest request, DataSourceTarget pool, String schemaAlias) {
        
        Log log = deps.log;
        SchemaTargets schemas = deps.schemas;
        
        try {
            DatabaseURLMapping mapping = null;
            
            if (schemaAlias != null) {
                SchemaTarget schema = schemas.schemaTarget(pool, schemaAlias);
                
                if (schema != null) {
                    
                    RequestMapper schemaMapper = compose(mapper, request, schemaAlias);

                    SchemaTarget merged = merge(schema(), schema);
                    
                    mapping = modify()
                        .mapper(schemaMapper)
                        .schema(merged)
                        .build();
                }
            }
            return mapping;
        }
        catch (ConnectionPoolException e) { // misconfiguration or temporary
            
            ServiceUnavailableError error = e.error(); // may do doesNotExist
            
            if (error.isDoesNotExist()) {
                log.finest(e);
                return null;
            }
            
            throw new TargetNotAvailableException(e);
        }
    }
    
    /**
     * The new mapper's base path is the old one with basePath appended for this request.
     */
    private RequestMapper compose(RequestMapper mapper, ServletRequest request, String basePath) {
        
        return mapper.modify()
            .compose(request, basePath)
            .build();
    }
    
    /**
     * The jdbc.auth.enabled setting defaults to false.
     */
    private Boolean databaseAuthenticationEnabled(Configuration conf) {
        
        return valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
        
    }
    
    /**
     * A request that is not HTTP has no path segment, so no alias lookup takes place.
     */
    private String firstPathSegment(ServletRequest request) {
        if (request instanceof HttpServletRequest)
            return uriRequest((HttpServletRequest)request).getFirstPathSegment();
        return null;
    }
    
    /**
     * Relies on schema() being set, because the workspace identifier is read from it.
     */
    private void injectApexWorkspaceDependencies(Services.Builder services) {
        
        SchemaIdentifier schemaId = new ApexWorkspaceId(target.id(), schema().apexWorkspaceIdentifier());
        
        services.set(SchemaIdentifier.class, schemaId, NAMED_APEX_WORKSPACE_ID_CONSTRAINT);
        
    }

    /**
     * Uses the first case that applies: the authenticated schema's connection factory; otherwise
     * target itself when the mapping is pool-only and the gateway is enabled; otherwise the
     * resolved pool when the schema type has a gateway. When none applies, nothing is injected.
     */
    private void injectPLSQLGatewayConnection(Services.Builder services, JDBCAuthenticatedSchema authenticatedSchema, PoolInjector poolInjector) {
        
        SchemaType schemaType = schemaType();
        
        boolean isPoolOnly = schemaType == null;
        boolean hasAuthenticatedSchema = authenticatedSchema != null;
        
        if (hasAuthenticatedSchema) {
            
            SchemaConnectionFactory plsqlFactory = authenticatedSchema.target();
            
            PoolInjector plsqlInjector = poolInjector.via(plsqlFactory);
            
            plsqlInjector.inject(DEFAULT, NAMED_PLSQL_CONSTRAINT);
            
        } else if (isPoolOnly && isPLSQLGatewayEnabled(target)) {
            
            DataSourceTarget plsqlGateway = target;
            
            PoolInjector plsqlInjector = poolInjector.via(plsqlGateway);
            
            plsqlInjector.inject(DEFAULT, NAMED_PLSQL_CONSTRAINT);
            
        } else if (!isPoolOnly && schemaType.hasPLSQLGateway()) { // FUTURE this could be more targeted
            
            poolInjector.inject(DEFAULT, NAMED_PLSQL_CONSTRAINT);
            
        }
        
        
    }
    /**
     * Identifies the mapping by its target's data source id, with no constraints.
     */
    private void injectURLMappingTargetIdentifer(Services.Builder services) {
        
        services.set(URLMappingTargetIdentifier.class, new DatabaseURLMappingIdentifier(target.id()), NO_CONSTRAINTS);
    }
    
    /**
     * Tests the id's schema only; the schema metadata field plays no part.
     */
    private boolean isPoolOnlyMapping(DatabaseURLMapping mapping) {
        
        return null == mapping.id().schema();
    
    }
    
    /**
     * Copies the identity domain from the existing schema onto the looked-up metadata. If there is
     * no existing schema or it has no domain, the metadata is returned unchanged.
     */
    private SchemaTarget merge(SchemaTarget existing, SchemaTarget metadata) {
        
        IdentityDomain identityDomain = existing == null ? null : existing.identityDomain();
        
        if (identityDomain == null) {
            return metadata;
        }
        
        return metadata.modify()
            .identityDomain(identityDomain)
            .build();
        
    }
    
    private ServletRequest modified(RequestMapper mapper, ServletRequest request) {
        return mapper.modified(request);
    }
    
    /**
     * Switches to the APEX_REST_PUBLIC_USER pool, but only when that pool is valid and its
     * db.proxyPlSqlGateway setting is true. The result has the APEX schema type and schema
     * APEX_PUBLIC_USER, and must itself be valid. Otherwise null is returned.
     */
    private DataSourceTarget plsqlGatewayViaAPEX(DataSourceTarget target) {
        
        DataSourceTarget proxyPool = target.modify()
            .poolType(APEX_REST_PUBLIC_USER) 
            .build();
        
        if (proxyPool.isValid()) {
            
            Configuration conf = proxyPool.conf();
            
            boolean proxyPlsqlGateway = valueOf(conf.get("db.proxyPlSqlGateway", "false"), Boolean.class); // we need to be told to let our REST pool connect via the PL/SQL Gateway
            
            if (proxyPlsqlGateway) {
                
                DataSourceTarget proxyPlsqlGatewayTarget = proxyPool.modify()
                        .schemaType(SchemaType.APEX)
                        .schema(DEFAULT_PROXY_PLSQL_GATEWAY_USER) // use defaults for now
                        .build();
                
                if (proxyPlsqlGatewayTarget.isValid()) {
                    
                    return proxyPlsqlGatewayTarget;
                    
                }
                
            }
            
        }
        
        return null;
    }
    
    /**
     * The candidate pool is accepted only when it is valid and its own configuration enables the
     * gateway. Otherwise null is returned and the caller keeps the original target.
     */
    private DataSourceTarget plsqlGatewayViaDirectConnection(DataSourceTarget target) {
        
        // legacy pools connect through the ORDS_PUBLIC_USER pool
        DataSourceTarget plsqlPool = target.id().poolType().isLegacy()
            ? target.modify()
                    .poolType(ORDS_PUBLIC_USER)
                    .build()
            : target;
        
        if (plsqlPool.isValid() && isPLSQLGatewayEnabled(plsqlPool)) {
            
            return plsqlPool;
            
        }
        
        return null;
    }
    
    /**
     * Looks up metadata for the mapping's target. No result, or a type still UNKNOWN, yields null.
     * Otherwise the mapping is rebuilt with the metadata merged. Unlike checkSchemaMapping, every
     * pool error here becomes a TargetNotAvailableException.
     */
    private DatabaseURLMapping resolveSchemaType(final DatabaseURLMappingBase mapping) {
        
        Log log = deps.log;
        SchemaTargets schemas = deps.schemas;
        
        try {
            DatabaseURLMapping chosen = null;
            
            SchemaTarget schemaTarget = schemas.schemaTarget(mapping.target());
                
            if (schemaTarget == null || SchemaType.UNKNOWN == schemaTarget.id().schemaType()) {
                
                log.finest("Could not find a specific mapping for: " + this);
                
            } else {
                
                SchemaTarget merged = merge(mapping.schema(), schemaTarget);
                chosen = mapping.modify()
                    .schema(merged)
                    .build();
            }
            
            return chosen;
            
        } catch (ConnectionPoolException e) {
            
            throw new TargetNotAvailableException(e);
            
        }
    }
    
    /**
     * Adds a schema slot on top of the base builder. mapper() is overridden only to narrow its
     * return type, so calls can be chained.
     */
    public static abstract class BuilderBase extends URLMappingBase.BuilderBase implements DatabaseURLMapping.Builder {

        /**
         * Stays null unless schema() is called on the builder. Subclass build methods read it
         * through schema().
         */
        private SchemaTarget schema;
        
        public abstract DatabaseURLMapping build();
        
        @Override
        public BuilderBase mapper(RequestMapper mapper) {
            
            super.mapper(mapper);
            
            return this;
        }
        
        @Override
        public BuilderBase schema(SchemaTarget schema) {
            
            this.schema = schema;
            
            return this;
        }
        
        protected SchemaTarget schema() {
            
            return schema;
        }
        
    }

}
