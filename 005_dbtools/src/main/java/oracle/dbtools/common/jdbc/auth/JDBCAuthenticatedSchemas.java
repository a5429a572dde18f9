/*
 * Authenticates a user against a database schema reached through a connection pool and returns the
 * matching JDBCAuthenticatedSchema, or null when that is not possible. The handler-based
 * authenticate first reuses a schema already held in the request's Services scope, and otherwise
 * asks the handler for a name and password. Credentials then pass the pool-level rules in
 * canAuthenticateWith before a per-pool PoolAuthenticatedSchemas is taken from a Guava cache keyed
 * by the pool identifier. That object builds a schema-specific connection factory, runs a
 * JDBCSchemaChecker over it, and picks a proxy or direct connection. Failures along this path are
 * logged and turned into null, except a handler that cannot answer the credential callbacks.
 */
package oracle.dbtools.common.jdbc.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.data.common.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JDBCAuthenticatedSchemas {

    /**
     * May be null because it is optional; the checker then falls back to the connection
     * descriptor's default DBA role.
     */
    private final String                                                administratorRoleName;
    private final Log                                                   log;

    /**
     * Cache of authenticated schema objects, one for each pool.
     */
    private final Cache<DataSourceIdentifier, PoolAuthenticatedSchemas> poolAuthenticatedSchemas;
    private final RoleBasedPrincipals                                   principals;

    @Inject
    public JDBCAuthenticatedSchemas(Log log, RoleBasedPrincipals principals, @Optional @Named("jdbc.auth.admin.role") String administratorRoleName) {
        this.log = log;
        this.principals = principals;
        // Built with no size limit or expiry, so one entry per pool identifier stays for the
        // lifetime of this object.
        poolAuthenticatedSchemas = CacheBuilder.newBuilder().build();
        this.administratorRoleName = administratorRoleName;
    }

    /**
     * Authenticate against a schema in the pool, or return null if we cannot authenticate.
     * 
     * @return null if can't authenticate or authenticated principal for schema user
     */
    public JDBCAuthenticatedSchema authenticate(SchemaConnectionFactory target, CallbackHandler handler) {
        // A schema already in the request scope short-circuits the credential prompt entirely.
        JDBCAuthenticatedSchema existing = existing(handler);
        if (existing != null) {
            return existing;
        }
        NameCallback n = new NameCallback("username");
        PasswordCallback p = new PasswordCallback("password", false);
        Callback[] callbacks = { n, p };
        try {
            handler.handle(callbacks);
            String name = n.getName();
            char[] pwd = p.getPassword();
            // A handler that leaves either value unset means no credentials were supplied, which
            // yields null rather than an error.
            if (name == null || pwd == null) {
                return null;
            }
            return authenticate(target, name, new String(pwd));
        } catch (UnsupportedCallbackException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Overridable hook so subclasses can supply a different checker for the schema factory built
     * per login.
     */
    protected JDBCSchemaChecker schemaChecker(RoleBasedPrincipals principals, SchemaConnectionFactory schema, String administratorRoleName) throws SQLException {
        return new JDBCSchemaChecker(principals, schema, administratorRoleName);
    }

    /**
     * Returns null when the pool rules reject the user or the per-pool lookup fails; otherwise the
     * result of the pool's own credential check.
     */
    JDBCAuthenticatedSchema authenticate(SchemaConnectionFactory target, String user, String password) {
        if (canAuthenticateWith(target, user)) {
            try {
                DataSourceIdentifier poolIdentifier = target.id().poolIdentifier();
                // The loader runs only on the first call for a pool identifier, so the cached
                // entry keeps the first target seen and later targets for the same pool reuse it.
                PoolAuthenticatedSchemas poolAuthenticated = poolAuthenticatedSchemas.get(poolIdentifier, new PoolAuthenticatedSchemasLoader(target));
                return poolAuthenticated.authenticate(user, password);
            } catch (ExecutionException e) {
                log.finest(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the handler does not support the request callback, so the caller falls
     * through to the name and password path.
     */
    private JDBCAuthenticatedSchema existing(CallbackHandler handler) {
        HttpServletRequestCallback r = new HttpServletRequestCallback();
        Callback[] callbacks = { r };
        try {
            handler.handle(callbacks);
            HttpServletRequest request = r.getRequest();
            Services scope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
            if (scope == null) {
                return null;
            }
            // Takes the first JDBCAuthenticatedSchema that the request-scoped services hold.
            JDBCAuthenticatedSchema existing = Iterables.first(scope.acquireAll(JDBCAuthenticatedSchema.class, DependencyConstraints.NO_CONSTRAINTS, true));
            return existing;
        } catch (UnsupportedCallbackException | IOException e) {
            return null;
        }
    }

    /**
     * A pool with no bound schema accepts any user only in ANY_SCHEMA mode; a pool with a schema
     * requires a mode other than DISABLED, an ORDS or ORDS_AND_APEX schema type, and the user to
     * name that schema ignoring case. For example schema "hr" with user "HR" compares "HR" to "HR"
     * and passes.
     */
    private static boolean canAuthenticateWith(SchemaConnectionFactory target, String user) {
        if (target.canAuthenticate(user)) {
            JDBCAuthenticationMode authenticationMode = target.authenticationMode();
            String schema = target.id().schema();
            if (schema == null) {
                return JDBCAuthenticationMode.ANY_SCHEMA == authenticationMode;
            }
            SchemaType schemaType = target.id().schemaType();
            return JDBCAuthenticationMode.DISABLED != authenticationMode && (SchemaType.ORDS == schemaType || SchemaType.ORDS_AND_APEX == schemaType) && schema.toUpperCase().equals(user.toUpperCase());
        }
        return false;
    }

    /**
     * Per-pool helper, held in the cache, that turns a user and password into an authenticated
     * schema over the pool's settings.
     */
    private class PoolAuthenticatedSchemas {
        private final SchemaConnectionFactory pool;

        PoolAuthenticatedSchemas(SchemaConnectionFactory pool) {
            this.pool = pool;
        }

        JDBCAuthenticatedSchema authenticate(String user, String password) {
            try {
                // Any exception in this block, such as the checker failing to connect with a wrong
                // password, is logged at fine level and yields null.
                SchemaConnectionFactory schema = pool.modify().schema(user, password).build();
                JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(schema);
                if (authenticatedSchema == null) {
                    return null;
                }
                RoleBasedPrincipal principal = authenticatedSchema.authenticate(user, password);
                if (principal != null) {
                    return authenticatedSchema;
                }
                return null;
            } catch (Exception e) {
                log.fine(e);
                return null;
            }
        }

        /**
         * The checker connects with the derived factory, so the user's own credentials are
         * exercised here before the principal check.
         */
        private JDBCAuthenticatedSchema authenticatedSchema(SchemaConnectionFactory schema) throws SQLException {
            JDBCSchemaChecker checker = schemaChecker(principals, schema, administratorRoleName);
            JDBCSchemaChecker.SchemaStatus status = checker.check();
            if (status.prohibitedUser) {
                return null;
            }
            RoleBasedPrincipal schemaPrincipal = status.principal;
            String password = schema.id().password();
            JDBCAuthenticatedSchema.Builder authenticatedSchema = JDBCAuthenticatedSchema.builder(schema, password);
            // ORDS-enabled schemas get a proxy connection; others are admitted with a direct
            // connection only when the pool allows ANY_SCHEMA.
            if (status.ordsEnabled) {
                authenticatedSchema.proxyConnection(schemaPrincipal, password);
            } else {
                JDBCAuthenticationMode authenticationMode = pool.authenticationMode();
                // we require that schema's are ORDS enabled if we have not
                // enabled
                // authentication to any of the pool's underlying schema's.
                // Clumsy description, but basically
                // ORDS_ONLY_AUTHENTICATION, no ords enabled and not full auth
                // on any schema.
                if (JDBCAuthenticationMode.ANY_SCHEMA != authenticationMode) {
                    return null;
                }
                authenticatedSchema.directConnection(schemaPrincipal, password);
            }
            return authenticatedSchema.build();
        }
    }

    /**
     * Cache loader that just wraps the target factory; it does no I/O, so creating an entry does
     * not touch the database.
     */
    private class PoolAuthenticatedSchemasLoader implements Callable<PoolAuthenticatedSchemas> {
        private final SchemaConnectionFactory target;

        private PoolAuthenticatedSchemasLoader(SchemaConnectionFactory target) {
            this.target = target;
        }

        @Override
        public PoolAuthenticatedSchemas call() throws Exception {
            return new PoolAuthenticatedSchemas(target);
        }
    }

}
