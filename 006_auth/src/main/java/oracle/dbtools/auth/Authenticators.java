/*
 * Runs every registered Authenticator service in turn against the same callback handler and
 * returns the first result whose status is not UNKNOWN. If no service decides, or none is
 * registered, the result stays unknown, and an empty registry is also logged as a warning.
 */
package oracle.dbtools.auth;

import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.ServiceLocator;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Service that verifies authentication callback data against authentication
 * services.
 *
 */
@Provides
public class Authenticators {

  @Inject
  Authenticators( //
      Log log, //
      ServiceLocator services) {
    this.log = log;
    this.services = services;
  }

  public AuthenticationResult authenticate( //
    CallbackHandler callbackHandler) {
    Iterable<Authenticator> authenticators = //
      services.acquireAll( //
        Authenticator.class, //
        DependencyConstraints.NO_CONSTRAINTS, //
        true);
    AuthenticationResult result = AuthenticationResult.unknown();
    if (NullOrEmpty.nullOrEmpty(authenticators)) {
      log.warning("No Authenticator services available");
    } else {
      for (Authenticator authenticator : authenticators) {
        result = authenticator.authenticate( //
          callbackHandler);
        // A VALID or INVALID result from an earlier service ends the loop, so later services are
        // never asked; the order comes from the service locator.
        if (!AuthenticationStatus.UNKNOWN.equals(result.status())) {
          break;
        }
      }
    }
    return result;
  }

  private final Log log;

  private final ServiceLocator services;
}
