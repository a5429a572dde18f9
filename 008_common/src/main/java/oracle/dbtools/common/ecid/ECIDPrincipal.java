/*
 * Wraps an ECID as a Principal whose name, equality and hash all come from that ECID.
 */
package oracle.dbtools.common.ecid;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * A principal naming the execution context of a request by its ECID.
 */
public final class ECIDPrincipal implements Principal, Serializable
{
    public ECIDPrincipal(final ECID ecid)
    {
        // A null ECID fails here, so getName, equals and hashCode can rely on it.
        this.ecid = Objects.requireNonNull(ecid);
    }

    /**
     * The ECID.
     */
    public ECID ecid()
    {
        return ecid;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof ECIDPrincipal && ecid.equals(((ECIDPrincipal) obj).ecid);
    }

    @Override
    public String getName()
    {
        return ecid.toString();
    }

    @Override
    public int hashCode()
    {
        return ecid.hashCode();
    }

    @Override
    public String toString()
    {
        return "ECIDPrincipal [ecid=" + ecid + "]";
    }

    private final ECID ecid;

    private static final long serialVersionUID = 4917216395271539034L;
}
