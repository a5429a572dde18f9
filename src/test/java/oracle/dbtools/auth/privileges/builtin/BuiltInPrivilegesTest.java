/*
 * Checks which users of a credentials file each built-in privilege reaches. It writes a file of
 * four users, each holding one role or none, and starts an application context over it. Each user
 * is then authenticated with basic credentials, and the privilege's constraint is asked about the
 * resulting principal. The context is shared by both tests and closed once after them.
 */
package oracle.dbtools.auth.privileges.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Principal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.Credentials;
import oracle.dbtools.auth.file.SSHA;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * The built-in privileges, as the program enforces them ({@link PrivilegeConstraints}), for users
 * of the credentials file holding one role each.
 */
class BuiltInPrivilegesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Each line reads name;SSHA-encoded password;role. Every user shares the password
        // "secret", and "nobody" gets an empty role.
        StringBuilder credentials = new StringBuilder();
        for (String[] user : new String[][] { { "admin", "System Administrator" }, { "legacy", "Listener Administrator" },
                { "developer", "SQL Developer" }, { "nobody", "" } })
        {
            credentials.append(user[0]).append(';').append(SSHA.encode("secret".toCharArray())).append(';').append(user[1]).append('\n');
        }
        app = Credentials.application(ConfigurationFolder.create().write("credentials", credentials.toString()).root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void eachBuiltInPrivilegeIsGrantedToItsRoles()
    {
        // Both the System Administrator and the Listener Administrator roles reach the
        // configurations privilege.
        assertEquals("[admin, legacy]", granted(BuiltInPrivileges.CONFIGURATIONS));
        assertEquals("[developer]", granted(BuiltInPrivileges.RESOURCE_MODULES));
        // The user with no role still gets AUTHENTICATED, so this privilege depends on
        // authentication alone.
        assertEquals("[admin, legacy, developer, nobody]", granted(BuiltInPrivileges.AUTHENTICATED));
    }

    @Test
    void anyPrincipalIsAuthenticatedButOnlyRolesGiveTheOthers()
    {
        // A null principal counts as not authenticated.
        assertFalse(constraint(BuiltInPrivileges.AUTHENTICATED).authorized(null));
        assertTrue(constraint(BuiltInPrivileges.AUTHENTICATED).authorized(() -> "anyone"));
        // A plain Principal whose name matches a role is refused, so a name alone does not give
        // the role's privilege.
        assertFalse(constraint(BuiltInPrivileges.CONFIGURATIONS).authorized(() -> "System Administrator"));
    }

    private static String granted(String privilege)
    {
        AuthorizationConstraint constraint = constraint(privilege);
        StringBuilder granted = new StringBuilder();
        for (String user : new String[] { "admin", "legacy", "developer", "nobody" })
        {
            // Each user is authenticated afresh through the Authenticators service, so the
            // constraint sees the principal the file gives.
            Principal principal = app.services().acquire(Authenticators.class).authenticate(Credentials.basic(user, "secret")).principal();
            if (constraint.authorized(principal))
            {
                // The comma goes only between names, and names follow the array's order, which the
                // expected strings rely on.
                granted.append(granted.length() == 0 ? "" : ", ").append(user);
            }
        }
        return "[" + granted + "]";
    }

    private static AuthorizationConstraint constraint(String privilege)
    {
        return app.services().acquire(PrivilegeConstraints.class).constraint(privilege);
    }

    /**
     * Set in start and closed in stop. Every helper reads it.
     */
    private static ApplicationContext app;
}
