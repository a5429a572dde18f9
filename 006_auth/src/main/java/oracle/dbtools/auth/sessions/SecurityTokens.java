/*
 * Supplies a freshly generated set of security tokens through one accessor.
 */
package oracle.dbtools.auth.sessions;

public interface SecurityTokens
{
  HasSecurityTokens tokens();
}
