/*
 * Public session service that refuses refresh tokens and hands creation and validation to the
 * first injected SessionDataAccess. For validation it adds a time-based validator to the call.
 */
package oracle.dbtools.auth.sessions;

import java.security.Principal;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class SessionsProvider implements Sessions
{
  private final SessionDataAccess data;

  @Inject
  SessionsProvider(Iterable<SessionDataAccess> providers)
  {
    // Only the first injected data access is ever used; any further providers are ignored.
    data = Iterables.first(providers);
  }

  @Override
  public SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain, Iterable<Principal> principals)
  {
    // Refresh tokens can be neither issued nor validated here; the exception message is the kind's
    // name.
    if (SecurityToken.Kind.REFRESH == sessionKind)
    {
      throw new IllegalArgumentException(sessionKind.toString());
    }

    return data.create(sessionKind, identityDomain, principals);
  }

  @Override
  public Session validate(SecurityToken.Kind tokenKind, CharSequence accessToken)
  {
    if (SecurityToken.Kind.REFRESH == tokenKind)
    {
      throw new IllegalArgumentException(tokenKind.toString());
    }

    // The validator gets the token kind and the current time in milliseconds, so expiry is judged
    // when this call is made.
    SecurityTokenValidator validator = new TokenDurationValidator(tokenKind, System.currentTimeMillis());
    Session session = data.validate(tokenKind, accessToken, validator);
    return session;
  }
}
