/*
 * Maps roles through a role-mapping.xml that holds one literal rule and one wildcard rule. It
 * covers two kinds of principal: one from a bearer JWT, signed with an RSA key pair whose public
 * half is in the settings, and one built with a role resolver. The mapped roles come after the
 * principal's own ones.
 */
package oracle.dbtools.auth.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.Credentials;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Role mappings of {@code role-mapping.xml}: a literal rule, and a wildcard rule giving two roles.
 */
class FileRoleMappingsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Generated once. The private key signs the test tokens, and the public key goes into
        // security.jwt.publicKey so those tokens verify.
        keys = Credentials.rsa();
        app = Credentials.application(ConfigurationFolder.create()
                .settings("security.jwt.publicKey", Credentials.publicKey(keys))
                .properties("role-mapping.xml", "admin", "System Administrator", "db_*", "SQL Developer, SQL Administrator")
                .root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void rolesOfATokenAreMapped() throws Exception
    {
        // The roles claim is a string holding a JSON array of {"role": ...} objects, hence the
        // doubly escaped quotes.
        String token = Credentials.jwt(keys, "{\"sub\":\"jane\",\"roles\":\"[{\\\"role\\\":\\\"admin\\\"},{\\\"role\\\":\\\"db_reader\\\"}]\"}");
        RoleBasedPrincipal principal = app.services().acquire(Authenticators.class).authenticate(Credentials.bearer(token)).principal();
        // The token's own roles come first. Then admin adds System Administrator, and db_reader
        // matches db_* and adds two more roles.
        assertEquals("[admin, db_reader, System Administrator, SQL Developer, SQL Administrator]", principal.roles().toString());
    }

    /**
     * A user the container authenticated: only the container can say which roles it has, one at
     * a time, as {@code HttpServletRequestPrincipal} asks it.
     */
    @Test
    void containerRolesAreMapped()
    {
        // The resolver answers yes only for "admin"; it lists no roles.
        RoleBasedPrincipal principal = app.services().acquire(RoleBasedPrincipals.class).builder("scott")
                .resolver(role -> role.equals("admin")).build();
        // Granted because the resolver confirms admin, which the literal rule maps to System
        // Administrator.
        assertTrue(principal.isUserInRole("System Administrator"));
        // Refused because SQL Developer needs a role matching db_*, and the resolver confirms
        // none.
        assertFalse(principal.isUserInRole("SQL Developer"));
    }

    private static ApplicationContext app;
    private static KeyPair keys;
}
