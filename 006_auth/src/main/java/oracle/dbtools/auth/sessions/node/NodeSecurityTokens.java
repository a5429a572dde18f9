/*
 * Reads a lifetime for each token kind from configuration once, at construction. Each tokens()
 * call then mints first-party, third-party and refresh tokens, each with a random identifier, one
 * shared creation time and its kind's lifetime, bundled into a NodeSecurityTokenSet. A nested
 * token type stores kind, creation time and duration in a crypto message and parses them back on
 * each read.
 */
package oracle.dbtools.auth.sessions.node;

import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.sessions.HasSecurityTokens;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class NodeSecurityTokens implements SecurityTokens
{
  /**
   * Lifetime per token kind, fixed at construction; each is the configured number or 3600 when the
   * key is unset.
   */
  private final Map<SecurityToken.Kind, Long> lifetimes;

  private static final String _LIFETIME = "security.tokens.lifetime.";
  private static final String FIRST_PARTY_LIFETIME = _LIFETIME + "firstParty";
  private static final String OAUTH_TOKEN_LIFETIME = "security.oauth.tokenLifetime";
  private static final String REFRESH_LIFETIME = _LIFETIME + "refresh";
  private static final String THIRD_PARTY_LIFETIME = _LIFETIME + "thirdParty";

  @Inject
  NodeSecurityTokens(Configuration conf)
  {
    Maps.Builder<SecurityToken.Kind, Long> lifetimes = Maps.builder();
    // With security.tokens.lifetime.firstParty=600, first-party tokens get 600; with no such key
    // they get 3600.
    lifetimes.add(SecurityToken.Kind.FIRST_PARTY, lifetime(conf, FIRST_PARTY_LIFETIME, 3600));
    lifetimes.add(SecurityToken.Kind.THIRD_PARTY, lifetime(conf, THIRD_PARTY_LIFETIME, 3600));
    lifetimes.add(SecurityToken.Kind.REFRESH, lifetime(conf, REFRESH_LIFETIME, 3600));

    this.lifetimes = lifetimes.build();
  }

  @Override
  public HasSecurityTokens tokens()
  {
    // All three tokens share this one millisecond timestamp, so they are created at the same
    // instant.
    long created = System.currentTimeMillis();
    SecurityToken firstPartyToken = token(SecurityToken.Kind.FIRST_PARTY, created);
    SecurityToken thirdPartyToken = token(SecurityToken.Kind.THIRD_PARTY, created);
    SecurityToken refreshToken = token(SecurityToken.Kind.REFRESH, created);

    return new NodeSecurityTokenSet(firstPartyToken, thirdPartyToken, refreshToken);
  }

  private SecurityToken token(SecurityToken.Kind kind, long created)
  {
    String id = Identifiers.randomIdentifier();
    // Only the three kinds stored by the constructor have entries, and tokens() asks for exactly
    // those.
    long lifetime = lifetimes.get(kind);
    return new NodeSecurityToken(kind, id, created, lifetime);
  }

  /**
   * If the configured text is not a number, parseLong throws NumberFormatException and
   * construction fails.
   */
  private long lifetime(Configuration conf, String name, long defaultLifetime)
  {
    long secondsDuration = defaultLifetime;
    String text = conf.get(name);

    if (null != text)
    {
      secondsDuration = Long.parseLong(text);
    }

    return secondsDuration;
  }

  /**
   * Keeps kind, creation time and duration in an encoded crypto message and reads each back from
   * its payload on every accessor call.
   */
  private static final class SecurityTokenImpl extends CharSequenceMixin implements SecurityToken
  {
    private final CryptoMessage msg;

    private static final String CREATED = "c";
    private static final String DURATION = "d";
    private static final String KIND = "k";

    SecurityTokenImpl(CryptoMessages crypto, Kind kind, long created, long duration)
    {
      // Numbers are stored as decimal strings and parsed back by longValue.
      msg = crypto.builder().add(KIND, kind.name()).add(CREATED, Long.toString(created)).add(DURATION, Long.toString(duration)).build();
    }

    @Override
    public long created()
    {
      return longValue(CREATED);
    }

    @Override
    public long duration()
    {
      return longValue(DURATION);
    }

    @Override
    public Kind kind()
    {
      String text = value(KIND);
      // Text that names no Kind constant makes valueOf throw IllegalArgumentException.
      return Kind.valueOf(text);
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("SecurityTokenImpl [msg=");
      builder.append(msg);
      builder.append("]");
      return builder.toString();
    }

    private long longValue(String name)
    {
      return PrimitiveTypes.valueOf(value(name), Long.class);
    }

    private String value(String name)
    {
      return msg.payload().get(name);
    }
  }
}
