package oracle.dbtools.auth.container.catalina;

import java.security.Principal;
import java.util.Arrays;

import org.apache.catalina.User;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.UserDatabaseRealm;

/**
 * A Tomcat 9 {@link UserDatabaseRealm} (users of {@code tomcat-users.xml}) whose principals carry
 * the realm's {@link User}, as {@link CatalinaAuthenticator} needs to read a user's direct and
 * group roles: in the Tomcat releases after 9.0.46, the principals of {@link UserDatabaseRealm} no
 * longer do.
 * <p>
 * Tomcat loads realms from its own class path, not from the web application: the class goes in
 * {@code $CATALINA_BASE/lib/oracle/dbtools/auth/container/catalina/}, and it takes the place of
 * {@code org.apache.catalina.realm.UserDatabaseRealm} in {@code server.xml}, with the same
 * attributes.
 */
public class UserDatabaseUserRealm extends UserDatabaseRealm
{
    @Override
    protected Principal getPrincipal(String username)
    {
        // The superclass looks up the user and gathers its roles.
        Principal principal = super.getPrincipal(username);
        // the database is known here, since the superclass found the user in it
        User user = principal instanceof GenericPrincipal ? database.findUser(username) : null;
        // The principal is returned unchanged when it is not a GenericPrincipal or the user is not
        // found.
        if (user == null)
        {
            return principal;
        }
        // Same name and roles as the superclass found, with no password, and the realm's User as
        // the user principal.
        return new GenericPrincipal(username, null, Arrays.asList(((GenericPrincipal) principal).getRoles()), user);
    }
}
