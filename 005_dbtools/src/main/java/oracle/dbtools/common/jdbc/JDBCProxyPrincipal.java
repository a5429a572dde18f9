package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Names the schema that database work of a request should be done as, through the pool's own
 * account (a proxy connection).
 */
public final class JDBCProxyPrincipal implements Principal, Serializable
{
    /**
     * Creates the principal.
     *
     * @param proxyUser the schema
     */
    public JDBCProxyPrincipal(final String proxyUser)
    {
        // A null schema is rejected here, so equals, hashCode and getName never meet null.
        this.proxyUser = Objects.requireNonNull(proxyUser);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Names are compared exactly, case included, matching hashCode, which uses the same field.
        return obj instanceof JDBCProxyPrincipal && proxyUser.equals(((JDBCProxyPrincipal) obj).proxyUser);
    }

    @Override
    public String getName()
    {
        return proxyUser;
    }

    @Override
    public int hashCode()
    {
        return proxyUser.hashCode();
    }

    /**
     * The schema a compound principal asks to act as.
     *
     * @param principal the compound principal, may be null
     * @return the schema, or null when it names none
     */
    public static String jdbcProxyUser(final CompoundPrincipal principal)
    {
        // A null compound principal and one that carries no proxy principal both give null.
        final JDBCProxyPrincipal proxy = principal == null ? null : principal.principal(JDBCProxyPrincipal.class);
        return proxy == null ? null : proxy.getName();
    }

    @Override
    public String toString()
    {
        return "JDBCProxyPrincipal [" + proxyUser + "]";
    }

    private final String proxyUser;
    private static final long serialVersionUID = 1L;
}
