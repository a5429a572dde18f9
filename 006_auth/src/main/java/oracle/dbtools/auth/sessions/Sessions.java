/*
 * Public session service: issues a token for principals and turns an access token back into a
 * Session.
 */
package oracle.dbtools.auth.sessions;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;

public interface Sessions
{
  SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain, Iterable<Principal> principals);

  Session validate(SecurityToken.Kind tokenKind, CharSequence accessToken);
}
