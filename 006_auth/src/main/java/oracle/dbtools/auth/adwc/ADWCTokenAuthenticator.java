/*
 * Verifies a compact JWT presented as a Bearer token. It splits the token into header, payload and
 * signature, checks an RS256 signature over the encoded header and payload against an RSA public
 * key configured as Base64 X.509 bytes, then reads the subject, roles and time claims from the
 * payload. A signed token with a subject and well-formed roles becomes a valid principal unless a
 * time check fails, in which case the result is invalid with the base class's invalid-token
 * challenge. Every other failure, including exceptions, unsupported algorithms and bad signatures,
 * yields unknown rather than invalid.
 */
package oracle.dbtools.auth.adwc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Validates OAuth 2.0 "Bearer Tokens" issued as JSON Web Tokens.
 *
 */
@Provides
public class ADWCTokenAuthenticator //
  extends AccessTokenAuthenticatorBase //
  implements Authenticator {

  /**
   * The key and skew are injected by configuration name, and the key is kept as text; it is
   * decoded on each verification.
   */
  @Inject
  public ADWCTokenAuthenticator( //
      @Named("security.jwt.publicKey") //
      String publicKeyB64, //
      @Named("security.jwt.allowed.skew") //
      TimeDuration allowedSkew, //
      Challenges challenges, //
      RoleBasedPrincipals principals, //
      Log log, //
      TimingClock clock) {
    super(challenges);
    this.publicKeyB64 = publicKeyB64;
    this.allowedSkew = allowedSkew;
    this.principals = principals;
    this.clock = clock;
    this.log = log;
  }

  @Override
  protected AuthenticationResult verify( //
    String token) {
    AuthenticationResult result = null;
    try {
      // The limit of 3 caps the split at three parts, so "a.b" gives two parts and an unknown
      // result, while extra dots land in the signature part, where the URL decoder rejects them
      // with an exception.
      String[] parts = splitTokenIntoParts(token);
      if (parts.length == 3) {
        String headerPart = parts[0];
        String payloadPart = parts[1];
        String signaturePart = parts[2];
        byte[] headerBytes = //
          Base64.getUrlDecoder() //
            .decode(headerPart);
        String headerJson = //
          new String( //
            headerBytes, //
            StandardCharsets.UTF_8);
        JsonNode headerNode = //
          mapper.readTree( //
            headerJson);
        String algorithm = //
          asTextOrNull( //
            headerNode, //
            ALGORITHM_KEY);
        String type = //
          asTextOrNull( //
            headerNode, //
            TYPE_KEY);
        // The alg field must be present, and typ may be absent or exactly "JWT"; any other
        // combination leaves the result unknown.
        if (algorithm != null && (type == null || TYPE_JWT.equals(type))) {
          byte[] signatureBytes = //
            Base64.getUrlDecoder() //
              .decode(signaturePart);
          // An empty or null configured key gives null, which forces trusted to false below.
          RSAPublicKey publicKey = //
            getPublicKey();
          boolean trusted;
          // Any alg value other than RS256 is treated as untrusted, not as an error.
          if (ALGORITHM_RS256.equals(algorithm) && publicKey != null) {
            // The signed input is the header and payload exactly as they were received, joined by
            // a dot, not re-encoded from the parsed JSON.
            String contentParts = String.format(CONTENTS_FORMAT, headerPart, payloadPart);
            byte[] contentBytes = //
              contentParts.getBytes( //
                StandardCharsets.UTF_8);
            Signature signature = //
              Signature.getInstance( //
                SIGNATURE_RS256);
            signature.initVerify( //
              publicKey);
            signature.update( //
              contentBytes);
            trusted = //
              signature.verify( //
                signatureBytes);
          } else {
            trusted = false;
          }
          if (trusted) {
            byte[] payloadBytes = //
              Base64.getUrlDecoder() //
                .decode(payloadPart);
            String payloadJson = //
              new String( //
                payloadBytes, //
                StandardCharsets.UTF_8);
            JsonNode payloadNode = //
              mapper.readTree( //
                payloadJson);
            String subject = //
              asTextOrNull( //
                payloadNode, //
                SUBJECT_KEY);
            Long issuedAt = //
              asLongOrNull( //
                payloadNode, //
                ISSUED_AT_KEY);
            Long expiresAt = //
              asLongOrNull( //
                payloadNode, //
                EXPIRES_AT_KEY);
            Long notBefore = //
              asLongOrNull( //
                payloadNode, //
                NOT_BEFORE_KEY);
            // The roles claim is read as text and parsed again as JSON, so it is expected to be a
            // string holding an array of objects, each with a role field.
            String rolesJson = //
              asTextOrNull( //
                payloadNode, //
                ROLES_KEY);
            // A missing or empty subject leaves the result null and therefore unknown, not
            // invalid.
            if (subject != null && subject.length() > 0) {
              int foundRoles = 0;
              List<String> roleNames = new ArrayList<String>();
              if (rolesJson != null && rolesJson.length() > 0) {
                JsonNode rolesNode = //
                  mapper.readTree( //
                    rolesJson);
                for (int i = 0; i < rolesNode.size(); i++) {
                  foundRoles++;
                  JsonNode roleNode = rolesNode.get(i);
                  // An element without a non-empty role is counted but not added, so the counts
                  // differ and the token falls through to unknown; for example, [{"role":"a"},{}]
                  // gives 2 found and 1 name.
                  String roleName = asTextOrNull(roleNode, ROLE_KEY);
                  if(roleName != null && roleName.length() > 0)
                      roleNames.add(roleName);
                }
              }
              //check for garbage in roles
              if (foundRoles == roleNames.size()) { 
                long now = clock.now();
                // Claims are in seconds and now is in milliseconds; the skew is added to now here,
                // so with a 60 s skew and now=1,000,000 ms, iat=1060 s (1,060,000 ms) still passes
                // because the check is strictly greater.
                if (issuedAt != null && toMillis(issuedAt) > skewMillis(now, allowedSkew)) {
                  log.warning("token issued in the future");
                } else if (issuedAt != null && notBefore != null && issuedAt > notBefore) {
                  // The ordering checks compare raw claim seconds with each other and apply no
                  // skew.
                  log.warning("token issued after first possible use");
                } else if (notBefore != null && toMillis(notBefore) > skewMillis(now, allowedSkew)) {
                  log.warning("token presented too early");
                } else if (expiresAt != null && notBefore != null && expiresAt < notBefore) {
                  log.warning("token set to expired before first use");
                } else if (expiresAt != null && issuedAt != null && expiresAt < issuedAt) {
                  log.warning("token set to expired before being issued");
                } else if (expiresAt != null && toMillis(expiresAt, allowedSkew) <= now) {
                  // Expiry gets the skew added to the claim, so with exp=1000 s and a 60 s skew
                  // the token counts as expired once now reaches 1,060,000 ms.
                  log.warning("token has expired");
                } else {
                  RoleBasedPrincipal principal = //
                    principals.builder( //
                      subject) //
                    .add( //
                      roleNames) //
                    .build();
                  result = AuthenticationResult.valid(principal);
                }
                // Only a failed time check reaches this point with a null result, which makes it
                // invalid rather than unknown.
                if (result == null) {
                  result = AuthenticationResult.invalid(invalidTokenChallenge());
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Failures in Base64 decoding, JSON parsing or the signature APIs are logged and leave the
      // result unknown.
      log.warning(e);
    }
    if (result == null) {
      result = AuthenticationResult.unknown();
    }
    return result;
  }

  /**
   * Returning null for an empty or null configured key lets verify treat a missing key as an
   * untrusted signature rather than an exception.
   */
  private RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
    if (publicKeyB64 != null && publicKeyB64.length() > 0) {
      byte[] decoded = //
        Base64.getDecoder() //
          .decode(publicKeyB64);
      X509EncodedKeySpec spec = //
        new X509EncodedKeySpec( //
          decoded);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      return (RSAPublicKey) kf.generatePublic(spec);
    }
    return null;
  }

  /**
   * Adds no skew; for iat and nbf the skew is applied to now instead.
   */
  private long toMillis( //
    long seconds) {
    return toMillis( //
      seconds, //
      null);
  }

  private long toMillis( //
    long seconds, //
    TimeDuration allowedSkew) {
    return skewMillis( //
      (seconds * 1000), //
      allowedSkew);
  }

  private long skewMillis( //
    long millis, //
    TimeDuration allowedSkew) {
    // A null skew counts as zero.
    return millis + (allowedSkew != null ? allowedSkew.toMillis() : 0);
  }
  
  /**
   * A missing key and an explicit JSON null both give null, so optional claims skip their checks.
   */
  private static Long asLongOrNull( //
      JsonNode jsonNode, //
      String key) {
    JsonNode longNode = //
      jsonNode.get( //
        key);
    if (longNode == null || longNode.isNull()) {
      return null;
    } else {
      return longNode.asLong();
    }
  }

  /**
   * As with asLongOrNull, a missing key and JSON null are treated the same.
   */
  private static String asTextOrNull( //
    JsonNode jsonNode, //
    String key) {
    JsonNode textNode = //
      jsonNode.get( //
        key);
    if (textNode == null || textNode.isNull()) {
      return null;
    } else {
      return textNode.asText();
    }
  }

  private static String[] splitTokenIntoParts( //
    String token) {
    return token.split( //
      SEPARATOR_REGEX, //
      3);
  }
    
  /**
   * A single static mapper serves every instance and call.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  // the following are useful to check the signature
  private static final String ALGORITHM_KEY = "alg";
  private static final String TYPE_KEY = "typ";

  // the following are useful to check all the standard fields in the payload
  private static final String SUBJECT_KEY = "sub";
  private static final String ISSUED_AT_KEY = "iat";
  private static final String EXPIRES_AT_KEY = "exp";
  private static final String NOT_BEFORE_KEY = "nbf";
  private static final String ROLES_KEY = "roles";
  private static final String ROLE_KEY = "role";

  // the algorithm we look forward to seeing in the "alg" field
  // right now, only RSA is supported
  private static final String ALGORITHM_RS256 = "RS256";
  private static final String SIGNATURE_RS256 = "SHA256withRSA";

  // the type we look forward to seeing in the "typ" field
  private static final String TYPE_JWT = "JWT";

  /**
   * The brackets make the regex match a literal dot, which split would otherwise read as any
   * character.
   */
  private static final String SEPARATOR_REGEX = "[.]";

  private static final String CONTENTS_FORMAT = "%s.%s";

  private final String publicKeyB64;
  private final TimeDuration allowedSkew;
  private final RoleBasedPrincipals principals;
  private final TimingClock clock;

  private final Log log;
}
