package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A principal made of several principals, for example a user together with the metrics or proxy
 * details of the request. Its name is the name of the first part.
 */
public class CompoundPrincipal implements Principal, Serializable
{
    /**
     * Creates a compound of the given parts; null parts are skipped.
     *
     * @param principals the parts, in order
     */
    public CompoundPrincipal(final Principal... principals)
    {
        // Null parts are dropped here, so getName() and principal() never meet a null part.
        final List<Principal> parts = new ArrayList<>();
        if (principals != null)
        {
            for (final Principal p : principals)
            {
                if (p != null)
                {
                    parts.add(p);
                }
            }
        }
        // The list is unmodifiable, so principals() can hand out the list itself.
        this.principals = Collections.unmodifiableList(parts);
    }

    /**
     * Creates a compound of the given parts.
     *
     * @param principals the parts, in order
     */
    public CompoundPrincipal(final Iterable<? extends Principal> principals)
    {
        // This delegates to the array constructor, so null parts are skipped here too.
        this(Iterables.asArray(principals, new Principal[0]));
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Equal only to another compound with equal parts in the same order. A single principal is
        // not equal to a compound that holds only it.
        return obj instanceof CompoundPrincipal && principals.equals(((CompoundPrincipal) obj).principals);
    }

    @Override
    public String getName()
    {
        // Null for a compound without parts.
        return principals.isEmpty() ? null : principals.get(0).getName();
    }

    @Override
    public int hashCode()
    {
        return principals.hashCode();
    }

    /**
     * The first part of the given type, looking inside nested compounds too.
     *
     * @param type the type wanted
     * @param <T> the type wanted
     * @return the part, or null when there is none
     */
    public <T> T principal(final Class<T> type)
    {
        // The search is depth first in part order, so a match inside a nested compound wins over a
        // later direct part. A nested compound is itself returned when it is of the type asked
        // for.
        for (final Principal p : principals)
        {
            if (type.isInstance(p))
            {
                return type.cast(p);
            }
            if (p instanceof CompoundPrincipal)
            {
                final T nested = ((CompoundPrincipal) p).principal(type);
                if (nested != null)
                {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * The parts, in order.
     *
     * @return the parts
     */
    public List<Principal> principals()
    {
        return principals;
    }

    @Override
    public String toString()
    {
        return "CompoundPrincipal " + principals;
    }

    private final List<Principal> principals;
    private static final long serialVersionUID = 1L;
}
