package oracle.dbtools.auth.container;

import oracle.dbtools.auth.Authenticator;

/**
 * An {@link Authenticator} that checks a user name and password against the users of the servlet
 * container hosting the application (its security realm).
 */
public interface ContainerAuthenticator extends Authenticator
{
}
