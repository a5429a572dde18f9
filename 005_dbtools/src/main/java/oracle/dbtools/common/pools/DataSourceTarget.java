/*
 * Contract for a connection target that supplies connections, reports its validity and resolves a
 * servlet request to the target serving it. A target is changed through a Builder whose setters
 * return Builder for chaining. Request resolution yields a ResolvedTarget that pairs a base path
 * with a target.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Data source target.
 * <p>
 * This class represents a connection target and allows to build new instances via {@link #modify()}/{@link Builder}.
 */
public interface DataSourceTarget extends SchemaConnectionFactory, HasValidity<Connection> {

    /**
     * Forwards to getConnection, so getting a value through HasValidity and through
     * SchemaConnectionFactory is the same call.
     */
    @Override
    default Connection get() throws SQLException {
        return getConnection();
    }

    /**
     * Verifies if the datasource is present.
     * 
     * @return true if it is, false otherwise
     */
    boolean isPresent();

    @Override
    JDBCAuthenticationMode authenticationMode();

    Configuration conf();

    ResolvedTarget resolve(ServletRequest request);

    default String firstPathSegment(ServletRequest request) {
        return RequestPathSegments.firstSegment(request);
    }

    /**
     * ResolvedTarget's constructor is private, so code outside this interface can create instances
     * only through this method.
     */
    default ResolvedTarget resolved(final String basePath, final DataSourceTarget target) {
        return new ResolvedTarget(basePath, target);
    }

    boolean supportsSchemaResolution();

    class ResolvedTarget {
        private ResolvedTarget(final String base, final DataSourceTarget target) {
            basePath = base;
            this.target = target;
        }

        public String basePath() {
            return this.basePath;
        }

        public DataSourceTarget target() {
            return this.target;
        }

        /**
         * True only when no base path was taken and the given target is the very same instance,
         * compared by reference rather than equals.
         */
        public boolean isSame(final DataSourceTarget target) {
            return basePath == null && this.target == target;
        }

        private final DataSourceTarget target;

        private final String basePath;
    }

    public interface Builder extends SchemaConnectionFactory.Builder {

        @Override
        DataSourceTarget build();

        @Override
        Builder container(String container);

        @Override
        Builder pool(String pool);

        @Override
        Builder poolType(PoolType poolType);

        @Override
        Builder schema(String schema);

        @Override
        Builder schema(String name, String password);

        @Override
        Builder schemaType(SchemaType schemaType);

        @Override
        Builder service(String service);

    }

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    @Override
    DataSourceIdentifier id();

    @Override
    boolean isValid();

    @Override
    Builder modify();

    @Override
    String toString();
}
