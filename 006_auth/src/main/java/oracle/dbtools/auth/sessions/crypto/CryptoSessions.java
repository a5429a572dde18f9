/*
 * Turns sessions into self-contained crypto messages and back. create writes the token kind,
 * timing, an optional CSRF value, principal names and the identity domain into a message. validate
 * decodes such a message, checks its kind and timing, and rebuilds the principal and session from
 * the payload. No session state is kept between the two calls: everything validate needs travels
 * inside the token.
 */
package oracle.dbtools.auth.sessions.crypto;

import java.security.Principal;

import javax.inject.Inject;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.HasSecurityTokens;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokenValidator;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.SessionDataAccess;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class CryptoSessions implements SessionDataAccess
{
  private final CryptoMessages crypto;
  private final RoleBasedPrincipals principals;
  private final SecurityTokens tokens;

  /**
   * These payload keys are shared by create and validate; renaming one stops tokens that were
   * already issued from decoding as before.
   */
  private static final String CREATED = "c";
  private static final String CSRF = "s";
  private static final String DURATION = "d";
  private static final String IDENTITY_DOMAIN = "id";
  private static final String IDENTITY_SERVICE = "is";
  private static final String PRINCIPALS = "p";
  private static final String TYPE = "t";

  @Inject
  CryptoSessions(CryptoMessages crypto, SecurityTokens tokens, RoleBasedPrincipals principals)
  {
    this.crypto = crypto;
    this.tokens = tokens;
    this.principals = principals;
  }

  @Override
  public SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain, Iterable<Principal> principals)
  {
    // A whole new token set is generated on each call, but only the chosen token's kind, creation
    // time and duration are used.
    HasSecurityTokens tokens = this.tokens.tokens();
    SecurityToken token = null;

    switch (sessionKind)
    {
      case FIRST_PARTY:
      {
        token = tokens.firstPartyToken();
        break;
      }

      case THIRD_PARTY:
      {
        token = tokens.thirdPartyToken();
        break;
      }

      // REFRESH, and any kind other than the two handled above, is rejected.
      default:
        throw new IllegalArgumentException(sessionKind.toString());
    }

    CryptoMessage.Builder msg = crypto.builder()
            .add(TYPE, sessionKind.name())
            .add(CREATED, PrimitiveTypes.string(token.created()))
            .add(DURATION, PrimitiveTypes.string(token.duration()));

    // Only first-party tokens carry a fresh random CSRF identifier, and validate hands it back on
    // the session.
    if (SecurityToken.Kind.FIRST_PARTY.equals(sessionKind))
    {
      String csrfToken = Identifiers.randomIdentifier();
      msg.add(CSRF, csrfToken);
    }

    // Names go under one repeated key in iteration order; validate treats the first as the user
    // and the rest as roles, so callers must put the user first.
    for (Principal principal : principals)
    {
      msg.add(PRINCIPALS, principal.getName());
    }

    // Domain and service are written only when present; validate rebuilds the domain from whatever
    // the payload holds for these keys.
    if (identityDomain.hasIdentityDomain())
    {
      msg.add(IDENTITY_DOMAIN, identityDomain.domain());
      msg.add(IDENTITY_SERVICE, identityDomain.service());
    }

    // The built message becomes the token body, with timing copied from the generated token.
    return new CryptoToken(token.kind(), msg.build(), token.created(), token.duration());
  }

  @Override
  public Session validate(SecurityToken.Kind tokenKind, CharSequence accessToken, SecurityTokenValidator validator)
  {
    Session session = null;
    // If decoding yields null, the method returns a null session.
    CryptoMessage msg = crypto.decode(accessToken.toString());

    if (null != msg)
    {
      MultiAssociativeArray<String, String> payload = msg.payload();
      // An unrecognised type name makes valueOf throw IllegalArgumentException rather than return
      // null.
      SecurityToken.Kind kind = SecurityToken.Kind.valueOf(payload.get(TYPE));

      // A mismatched kind yields null, so a first-party token is never accepted where a
      // third-party one is asked for, and the reverse.
      if (tokenKind == kind)
      {
        long created = PrimitiveTypes.valueOf(payload.get(CREATED), Long.class);
        long duration = PrimitiveTypes.valueOf(payload.get(DURATION), Long.class);

        // The validator judges a token rebuilt from the payload's timing; if it rejects the token,
        // the session stays null.
        if (validator.isValid(new CryptoToken(kind, msg, created, duration)))
        {
          Iterable<String> names = payload.values(PRINCIPALS);

          // A token without principal names yields no session.
          if (null != names)
          {
            // For names [alice, admin, dev], the user is alice and the roles are admin and dev.
            String user = Iterables.first(names);
            Iterable<String> roles = Iterables.subsequent(names);
            IdentityDomain identityDomain = IdentityDomain.identityDomain(payload.get(IDENTITY_DOMAIN), payload.get(IDENTITY_SERVICE));
            RoleBasedPrincipal principal = principals.builder(user).add(roles).identityDomain(identityDomain).build();
            String csrfToken = null;

            if (SecurityToken.Kind.FIRST_PARTY == tokenKind)
            {
              csrfToken = payload.get(CSRF);
            }

            session = new CryptoSession(csrfToken, principal);
          }
        }
      }
    }

    return session;
  }
}
