/*
 * Checks a schema by connecting as it and running one callable statement, loaded from
 * check_schema.sql, that reports through three integer outputs whether the schema is ORDS-enabled,
 * holds the administrator role and is prohibited. check() reads those outputs into a SchemaStatus
 * and, for users that are not prohibited, builds a RoleBasedPrincipal whose roles follow from the
 * first two flags.
 */
package oracle.dbtools.common.jdbc.auth;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Text;

public class JDBCSchemaChecker {

    /**
     * Immutable result of one check; principal is null whenever prohibitedUser is true.
     */
    public static class SchemaStatus {

        public final boolean           hasDBARole;
        public final boolean           ordsEnabled;
        public final RoleBasedPrincipal principal;
        public final boolean           prohibitedUser;

        SchemaStatus(boolean ordsEnabled, boolean hasDBARole, boolean prohibitedUser, RoleBasedPrincipal principal) {
            this.ordsEnabled = ordsEnabled;
            this.hasDBARole = hasDBARole;
            this.prohibitedUser = prohibitedUser;
            this.principal = principal;
        }
    }

    public static final String DEFAULT_CONTAINER_ROLE     = "PDB_DBA";
    public static final String DEFAULT_NON_CONTAINER_ROLE = "DBA";

    /**
     * Read once when the class loads, from a resource beside this class.
     */
    private static final String CHECK_CONN_STMT = Text.load(JDBCSchemaChecker.class, "check_schema.sql");

    private final String           administratorRoleName;
    private final RoleBasedPrincipals principals;
    private final SchemaConnectionFactory   schema;

    public JDBCSchemaChecker(RoleBasedPrincipals principals, SchemaConnectionFactory schema, String administratorRoleName) {
        this.principals = principals;
        this.schema = schema;
        this.administratorRoleName = administratorRoleName;
    }

    public SchemaStatus check() throws SQLException {
        ConnectionDescriptor descriptor = schema.connectionDescriptor();
        // A null configured role falls back to the connection descriptor's default DBA role.
        String administratorRoleName = this.administratorRoleName == null ? descriptor.defaultDBARole() : this.administratorRoleName;
        // Both resources close only after the output values are read, statement first and then
        // connection.
        try (Connection conn = schema.getConnection();) {
            try (CallableStatement stmt = checkConnectionStatement(conn, administratorRoleName);) {
                // Any positive output counts as true; zero or a negative value counts as false.
                boolean ordsEnabled = stmt.getInt(2) > 0;
                boolean hasDBARole = stmt.getInt(3) > 0;
                boolean prohibitedUser = stmt.getInt(4) > 0;
                RoleBasedPrincipal principal = prohibitedUser ? null : principal(schema, ordsEnabled, hasDBARole);
                SchemaStatus status = new SchemaStatus(ordsEnabled, hasDBARole, prohibitedUser, principal);
                return status;
            }
        }
    }

    /**
     * Binds the role name to parameter 1, registers 2 to 4 as integer outputs and executes before
     * returning, so the caller reads results directly and must close the statement.
     */
    protected CallableStatement checkConnectionStatement(Connection conn, String administratorRoleName) throws SQLException {
        String sqlText = CHECK_CONN_STMT;
        CallableStatement stmt = conn.prepareCall(sqlText);
        stmt.setString(1, administratorRoleName);
        stmt.registerOutParameter(2, Types.INTEGER);
        stmt.registerOutParameter(3, Types.INTEGER);
        stmt.registerOutParameter(4, Types.INTEGER);
        stmt.execute();
        return stmt;
    }

    /**
     * A schema that is not ORDS-enabled gets a principal with no roles added here; an ORDS-enabled
     * one gets "SQL Developer", plus "SQL Administrator" when it also holds the administrator
     * role.
     */
    private RoleBasedPrincipal principal(SchemaConnectionFactory schema, boolean ordsEnabled, boolean hasDBARole) {
        RoleBasedPrincipal.Builder principal = principals.builder(schema.id().schema());
        if (ordsEnabled) {
            principal.add("SQL Developer");
            if (hasDBARole) {
                principal.add("SQL Administrator");
            }
        }
        RoleBasedPrincipal schemaPrincipal = principal.build();
        return schemaPrincipal;
    }
}
