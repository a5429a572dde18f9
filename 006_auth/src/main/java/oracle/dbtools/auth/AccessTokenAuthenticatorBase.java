/*
 * Reads the Authorization header through a callback, accepts it when it starts with the Bearer
 * scheme in any letter case, strips the scheme and the surrounding whitespace, and passes the
 * remaining token to the subclass's verify(String). A missing header, another scheme, or a header
 * holding only the scheme yields an unknown result without consulting the subclass. The
 * constructor builds two Bearer challenges once, one for invalid tokens and one for changed client
 * privileges, and subclasses read them through the protected accessors when they report a failure.
 */
package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Abstract base type for {@link Authenticator} implementations that implement
 * OAuth 2.0 based authentication using Bearer Tokens delivered via the
 * "{@code Authorization}" HTTP header.
 *
 */
public abstract class AccessTokenAuthenticatorBase extends SessionAuthenticatorBase {

  /**
   * Both challenges are built from the injected Challenges once per instance, so every failure
   * reported by a subclass reuses the same objects.
   */
  public AccessTokenAuthenticatorBase(Challenges challenges) {
    invalidToken = //
        challenges.builder(BEARER) //
          .error(ERROR_INVALID_TOKEN, ERROR_INVALID_TOKEN_DESCRIPTION) //
        .build();
    clientPrivilegesChanged = //
            challenges.builder(BEARER) //
              .error(PRIVS_CHANGED, PRIVS_CHANGED_DESC) //
            .build();
  }
  
  @Override
  public AuthenticationResult verify( //
      CallbackHandler callbackHandler) {
    HeaderCallback authorization = new HeaderCallback("Authorization");
    callback( //
        callbackHandler, //
        authorization);
    String value = authorization.getValue();
    // The null check comes first because the callback leaves the value null when the request
    // carries no Authorization header.
    if (value != null && isBearerToken(value)) {
      String token = bearerToken(value);
      if (token != null) {
        // From here on, the subclass decides the outcome for any non-empty token.
        return verify( //
            token);
      }
    }
    return AuthenticationResult.unknown();
  }

  protected abstract AuthenticationResult verify( //
      String token);
  
  /**
   * @return the challenge used when the client's privileges have changed
   */
  protected AuthenticationChallenge clientPrivilegesChangedChallenge() {
      return clientPrivilegesChanged;
  }

  /**
   * @return the challenge used when a supplied token is invalid
   */
  protected AuthenticationChallenge invalidTokenChallenge() {
    return invalidToken;
  }

  private static String bearerToken( //
    String value) {
    // a header holding only the scheme carries no token
    if (value.length() <= BEARER.length()) {
      return null;
    }
    // Skips the scheme plus one separator character, then trims, so "Bearer  abc" becomes " abc"
    // and then "abc".
    return value.substring( //
      BEARER.length() + 1) //
    .trim();
  }

  private static boolean isBearerToken( //
    String value) {
    return value.toLowerCase() //
      .startsWith( //
        BEARER.toLowerCase());
  }

  /**
   * Serves as the scheme name of both challenges and as the prefix matched against the header
   * value.
   */
  public static final String BEARER = "Bearer";

  private static final String ERROR_INVALID_TOKEN = "invalid_token";
  private static final Translatable ERROR_INVALID_TOKEN_DESCRIPTION = //
    new TranslatableMessage( //
      AuthMessages.class, //
      "BearerTokens.0", //
      "The provided token is expired, revoked, malformed, or invalid for other reasons");
  
  private final AuthenticationChallenge clientPrivilegesChanged;
  private static final String PRIVS_CHANGED = "privs_changed";
  private static final Translatable PRIVS_CHANGED_DESC = //
          new TranslatableMessage( //
            AuthMessages.class, //
            "BearerTokens.2", //
            "The provided token is revoked because the client requires more privileges.");
    
  private final AuthenticationChallenge invalidToken;
}
