package oracle.dbtools.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together.
 *
 * @param <A>
 *            the class of the first value
 * @param <B>
 *            the class of the second value
 */
public final class Pair<A, B> implements Serializable
{
    private Pair(final A first, final B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> pair(final A first, final B second)
    {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof Pair))
        {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    public A first()
    {
        return first;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }

    public B second()
    {
        return second;
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }

    private final A first;
    private final B second;

    private static final long serialVersionUID = 1L;
}
