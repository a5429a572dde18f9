/*
 * Collects the servlet request, user name and password through callbacks and logs in with the
 * container's HttpServletRequest.login. When the resulting principal is a Catalina User, it
 * returns a valid result named after that user with the roles held directly and through groups.
 * Once login succeeds, logout runs in a finally block even if collecting roles fails, so the login
 * does not stay on the request. Missing callback data, a failed login, or a principal of another
 * type all yield unknown.
 */
package oracle.dbtools.auth.container.catalina;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.container.ContainerAuthenticator;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.catalina.Group;
import org.apache.catalina.Role;
import org.apache.catalina.User;

/**
 * Authenticates against the Catalina container's realm using the Servlet API.
 *
 */
public class CatalinaAuthenticator //
    extends AuthenticatorBase //
    implements ContainerAuthenticator {

  public CatalinaAuthenticator( //
      Log log) {
    this.log = log;
  }

  @Override
  public AuthenticationResult authenticate( //
      CallbackHandler callbackHandler) {
    HttpServletRequestCallback request = //
        new HttpServletRequestCallback();
    NameCallback user = //
        new NameCallback( //
            "user");
    PasswordCallback password = //
        new PasswordCallback( //
            "password", //
            false);
    callback( //
        callbackHandler, //
        request, //
        user, //
        password);
    HttpServletRequest realRequest = //
        request.getRequest();
    String username = //
        user.getName();
    char[] pw = //
        password.getPassword();
    // All three values must come back from the callback handler, or no login is attempted.
    if (realRequest != null && username != null && pw != null) {
      try {
        // Servlet login takes the password as a String, so the char array is copied into one.
        realRequest.login( //
            username, //
            new String( //
                pw));
        try {
          Principal principal = realRequest.getUserPrincipal();
          if (principal instanceof User) {
            User catalinaUser = (User) principal;
            // A TreeSet drops a role reached both directly and through a group, and keeps names
            // sorted.
            Set<String> roleNames = new TreeSet<String>();
            Iterator<Role> roles = catalinaUser.getRoles();
            while (roles.hasNext()) {
              roleNames.add( //
                  roles.next() //
                      .getName());
            }
            Iterator<Group> rolesFromGroups = catalinaUser.getGroups();
            while (rolesFromGroups.hasNext()) {
              Iterator<Role> groupRoles = rolesFromGroups.next() //
                  .getRoles();
              while (groupRoles.hasNext()) {
                roleNames.add( //
                    groupRoles.next() //
                        .getName());
              }
            }
            // The result is named with the supplied user name, not the principal's own name.
            return AuthenticationResult.valid( //
                username) //
                .add( //
                    roleNames) //
                .build();
          }
        } finally {
          realRequest.logout();
        }
      } catch (ServletException nope) {
        // A rejected login is logged at finest and leads to unknown, which leaves the decision to
        // any other authenticator.
        log.finest(nope);
      }
    }
    return AuthenticationResult.unknown();
  }

  private final Log log;
}
