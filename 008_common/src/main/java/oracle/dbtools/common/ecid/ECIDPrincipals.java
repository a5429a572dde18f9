package oracle.dbtools.common.ecid;

import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Creates ECIDs and finds the ECID carried by a principal.
 */
public final class ECIDPrincipals
{
    private ECIDPrincipals()
    {
    }

    /**
     * A new ECID for a new execution context.
     */
    public static ECID ecid()
    {
        return ECID.random();
    }

    /**
     * The ECID text carried by the principal, either an {@link ECIDPrincipal} itself or one held
     * in a compound principal; null when there is none.
     */
    public static String ecid(final Principal principal)
    {
        // A compound principal is searched for an ECIDPrincipal; a null principal, or any other
        // kind, gives null.
        final ECIDPrincipal ecidPrincipal = principal instanceof CompoundPrincipal
                ? ((CompoundPrincipal) principal).principal(ECIDPrincipal.class)
                : principal instanceof ECIDPrincipal ? (ECIDPrincipal) principal : null;
        // Returns the ECID text, not the ECID object.
        return ecidPrincipal == null ? null : ecidPrincipal.getName();
    }
}
