package oracle.dbtools.common.util;

import java.util.Objects;

/**
 * Common {@link Selector}s.
 */
public final class Selectors
{
    private Selectors()
    {
    }

    /**
     * Selects values equal to the given one (null selects null).
     */
    public static <T> Selector<T> eq(final T value)
    {
        // The toString shows the value the selector was made with, so it reads as eq(x) in
        // messages.
        return new Selector<T>()
        {
            @Override
            public Boolean apply(final T candidate)
            {
                // Null safe: eq(null) selects only null candidates and never throws.
                return Objects.equals(value, candidate);
            }

            @Override
            public String toString()
            {
                return "eq(" + value + ")";
            }
        };
    }
}
