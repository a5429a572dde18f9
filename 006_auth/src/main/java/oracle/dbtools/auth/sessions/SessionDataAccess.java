/*
 * Backing store for sessions: create issues a token for the given principals and domain, and
 * validate rebuilds a Session using a caller-supplied validator.
 */
package oracle.dbtools.auth.sessions;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;

public interface SessionDataAccess
{
  SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain, Iterable<Principal> principals);

  Session validate(SecurityToken.Kind tokenKind, CharSequence accessToken, SecurityTokenValidator validator);
}
