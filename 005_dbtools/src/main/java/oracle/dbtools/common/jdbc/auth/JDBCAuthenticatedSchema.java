package oracle.dbtools.common.jdbc.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;

/**
 * A database schema whose credentials a request presented and the database accepted: the
 * principal it is known as, and the connection target its work runs on, either through the pool's
 * own account (a proxy connection) or as the schema itself (a direct connection).
 */
public final class JDBCAuthenticatedSchema
{
    /**
     * Builds an authenticated schema.
     */
    public static final class Builder
    {
        private Builder(final SchemaConnectionFactory schema, final String password)
        {
            this.schema = Objects.requireNonNull(schema);
            this.password = password;
        }

        /**
         * Creates the authenticated schema.
         *
         * @return the authenticated schema
         * @throws IllegalStateException if no connection kind was chosen
         */
        public JDBCAuthenticatedSchema build()
        {
            // Only the two connection choices set the target, so build fails unless one was
            // called. The last call wins.
            if (target == null)
            {
                throw new IllegalStateException("Neither a proxy nor a direct connection was chosen");
            }
            // The schema name comes from the factory's id, not from the principal.
            return new JDBCAuthenticatedSchema(schema.id().schema(), password, principal, target);
        }

        /**
         * Chooses direct connections: the work runs connected as the schema with its password.
         *
         * @param principal the principal the schema is known as
         * @param password the schema's password
         * @return this
         */
        public Builder directConnection(final RoleBasedPrincipal principal, final String password)
        {
            this.principal = principal;
            // This replaces the password given to builder().
            this.password = password;
            // The work runs on the schema's own factory, unchanged.
            this.target = schema;
            return this;
        }

        /**
         * Chooses proxy connections: the work runs on the pool's account, acting as the schema.
         *
         * @param principal the principal the schema is known as
         * @param password the schema's password, kept to check later requests
         * @return this
         */
        public Builder proxyConnection(final RoleBasedPrincipal principal, final String password)
        {
            this.principal = principal;
            // This replaces the password given to builder().
            this.password = password;
            // A new target is built from the schema's factory, with its schema set to the same
            // name.
            this.target = schema.modify().schema(schema.id().schema()).build();
            return this;
        }

        private String password;
        private RoleBasedPrincipal principal;
        private final SchemaConnectionFactory schema;
        private SchemaConnectionFactory target;
    }

    private JDBCAuthenticatedSchema(final String schema, final String password, final RoleBasedPrincipal principal,
            final SchemaConnectionFactory target)
    {
        this.schema = schema;
        this.password = password;
        this.principal = principal;
        this.target = target;
    }

    /**
     * Starts an authenticated schema.
     *
     * @param schema the schema, as a target carrying its name and password
     * @param password the password the request presented
     * @return the builder
     */
    public static Builder builder(final SchemaConnectionFactory schema, final String password)
    {
        return new Builder(schema, password);
    }

    /**
     * Checks credentials against the ones this schema was authenticated with.
     *
     * @param user the user name, matched ignoring case
     * @param password the password
     * @return the principal, or null when the credentials differ
     */
    public RoleBasedPrincipal authenticate(final String user, final String password)
    {
        // Missing values give null rather than an exception. The user name is trimmed and matched
        // ignoring case; the password is neither trimmed nor case-folded.
        if (user == null || password == null || schema == null || this.password == null
                || !schema.equalsIgnoreCase(user.trim()))
        {
            return null;
        }
        // Both arrays are compared in full, in time that does not depend on where they first
        // differ, so response time does not show how much of the password matched. Different
        // lengths give false.
        final boolean same = MessageDigest.isEqual(this.password.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        return same ? principal : null;
    }

    /**
     * The principal the schema is known as.
     *
     * @return the principal
     */
    public RoleBasedPrincipal principal()
    {
        return principal;
    }

    /**
     * Where the schema's work runs.
     *
     * @return the connection target
     */
    public SchemaConnectionFactory target()
    {
        return target;
    }

    @Override
    public String toString()
    {
        // The password is left out of the text.
        return "JDBCAuthenticatedSchema [schema=" + schema + ", target=" + target + "]";
    }

    private final String password;
    private final RoleBasedPrincipal principal;
    private final String schema;
    private final SchemaConnectionFactory target;
}
