/*
 * Looks up one named privilege in the schema's ORDS privilege tables over an injected JDBC
 * connection and turns it into an authorization constraint. The constructor decides once whether
 * lookups are possible. privilege then reads the privilege row and its role names through a nested
 * cursor, and wraps them in a Privilege annotation built by the injected Annotations factory.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class JDBCPrivilegeConstraints {

    @Inject
    JDBCPrivilegeConstraints(@Optional @Named("ords") Connection conn, Annotations annotations) {
        // Only a non-null connection recognised as Oracle is kept; otherwise conn is null and
        // privilege returns null for every name.
        this.conn = conn != null && ConnectionType.ORACLE.matches(conn) ? conn : null;
        this.annotations = annotations;
    }

    public AuthorizationConstraint privilege(String name) {
        AuthorizationConstraint constraint = null;
        if (conn == null) {
            return null;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(STMT);
            ps.setString(1, name);
            rs = ps.executeQuery();
            // Zero rows means no such privilege; when several rows match, only the first is read.
            if (!rs.next()) {
                return null;
            }
            String privilegeName = rs.getString("name");
            List<String> roles = new ArrayList<>();
            ResultSet privilegeRoles = null;
            try {
                // the roles column is a nested cursor
                privilegeRoles = (ResultSet) rs.getObject("roles");
                // A null cursor or null role names leave the roles list shorter; a privilege with
                // no roles yields an empty array.
                if (privilegeRoles != null) {
                    while (privilegeRoles.next()) {
                        String roleName = privilegeRoles.getString("name");
                        if (roleName != null) {
                            roles.add(roleName);
                        }
                    }
                }
            } finally {
                // The nested cursor is closed here, before the outer result set and statement are
                // closed in the outer finally, which runs on every return path.
                Closeables.close(privilegeRoles);
            }
            Privilege privilege = annotations.create(Privilege.class)
                    .property("name", privilegeName)
                    .property("roles", roles.toArray(new String[roles.size()]))
                    .build();
            // The constraint is built with an empty array of authentication challenges.
            constraint = new AnnotationPrivilegeConstraint(privilege, new AuthenticationChallenge[0]);
            return constraint;
        } catch (SQLException e) {
            // A syntax error on a connection not recognised as Oracle yields null, as if the
            // privilege were absent; every other SQL failure is converted by
            // JDBCServletResponseExceptions.handle and thrown.
            if (e instanceof SQLSyntaxErrorException && !ConnectionType.ORACLE.matches(conn)) {
                return null;
            }
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            Closeables.close(rs, ps);
        }
    }

    private final Annotations annotations;
    private final Connection conn;
    /**
     * The privilege name binds to the single parameter, and the roles cursor joins
     * user_ords_privilege_roles to user_ords_roles on the privilege id.
     */
    private static final String STMT = "select p.name, cursor(select r.name from user_ords_roles r, user_ords_privilege_roles pr where pr.privilege_id = p.id and r.id = pr.role_id) roles from user_ords_privileges p where p.name = ?";
}
