/*
 * Opens connections for a request scope through a SchemaConnectionFactory and tracks them so they
 * are closed when that scope closes. The public constructor registers a closer on the scope. via
 * returns a new injector that uses another factory but shares the scope and the same tracked list,
 * so connections from every factory are closed together. inject turns each failure into an
 * HTTP-level exception after closing the failed connection.
 */
package oracle.dbtools.url.mapping.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.TargetNotAvailableException;

public class PoolInjector {

    private final SchemaConnectionFactory factory;

    /**
     * Shared by every injector derived through via; the scope's close hook walks this list and
     * closes each entry.
     */
    private final List<Connection> injected;

    private final Log log;

    private final Services.Builder scope;

    public PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope) {
        this(log, factory, scope, new ArrayList<>());
        // The closer is registered once, by the public constructor only, so injectors made by via
        // add no extra hook and rely on this one.
        scope.onClose(new InjectedConnectionsCloser(this));
    }

    private PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, List<Connection> injectedConnections) {
        this.log = log;
        this.factory = factory;
        this.scope = scope;
        this.injected = injectedConnections;
    }

    public PoolInjector inject(ConnectionSchemaType connectionType, DependencyConstraints... constraints) {
        return inject(connectionType, Arrays.asSet(constraints));
    }

    public PoolInjector inject(ConnectionSchemaType connectionType, Set<DependencyConstraints> constraints) throws ConnectionPoolException, ServiceUnavailableException, InternalServerException {
        Connection conn = null;
        try {
            // A null connection from the factory is not tracked.
            conn = factory.inject(scope, connectionType, constraints);
            if (conn != null) {
                injected.add(conn);
            }
            return this;
        } catch (ConnectionPoolException e) {
            close(conn);
            throw new TargetNotAvailableException(e);
        } catch (SQLException e) {
            close(conn);
            throw new ServiceUnavailableException(e, new Reason[0]);
        } catch (Throwable e) {
            close(conn);
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    public PoolInjector via(SchemaConnectionFactory factory) {
        return new PoolInjector(log, factory, scope, injected);
    }

    private void close() {
        for (Connection conn : injected) {
            close(conn);
        }
    }

    private final void close(Connection conn) {
        Closeables.close(conn);
    }

    private static final class InjectedConnectionsCloser implements Runnable {

        private final PoolInjector poolInjector;

        private InjectedConnectionsCloser(PoolInjector poolInjector) {
            this.poolInjector = poolInjector;
        }

        @Override
        public void run() {
            poolInjector.close();
        }
    }
}
