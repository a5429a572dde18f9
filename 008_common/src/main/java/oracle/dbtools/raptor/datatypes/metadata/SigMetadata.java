package oracle.dbtools.raptor.datatypes.metadata;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One signature of a stored program: its arguments by position. Position 0 is the return value of
 * a function; the arguments proper start at 1.
 */
public final class SigMetadata
{
    private final SortedMap<Integer, ArgMetadata> arguments;

    private final Integer overload;

    /**
     * @param overload the overload number of the signature, or null when the program is not
     *        overloaded
     * @param arguments the arguments
     */
    public SigMetadata(final Integer overload, final Iterable<ArgMetadata> arguments)
    {
        this.overload = overload;
        // Arguments are sorted by position; when two share a position, the later one replaces the
        // earlier.
        final SortedMap<Integer, ArgMetadata> byPosition = new TreeMap<>();
        for (final ArgMetadata argument : arguments)
        {
            byPosition.put(argument.getPosition(), argument);
        }
        this.arguments = Collections.unmodifiableSortedMap(byPosition);
    }

    /**
     * @param position a position
     * @return the argument at that position, or null
     */
    public ArgMetadata getArgument(final int position)
    {
        // Returns null when no argument has that position.
        return this.arguments.get(position);
    }

    /**
     * @return the highest argument position, or null when the signature has none
     */
    public Integer getMaxArgPosition()
    {
        // Null for an empty signature.
        return this.arguments.isEmpty() ? null : this.arguments.lastKey();
    }

    /**
     * @return the lowest argument position, or null when the signature has none
     */
    public Integer getMinArgPosition()
    {
        // Returns 0 when the signature includes a function return value, and null when it is
        // empty.
        return this.arguments.isEmpty() ? null : this.arguments.firstKey();
    }

    /**
     * @return the overload number, or null when the program is not overloaded
     */
    public Integer getOverload()
    {
        return this.overload;
    }

    @Override
    public String toString()
    {
        return "SigMetadata [overload=" + this.overload + ", arguments=" + this.arguments.values() + "]";
    }
}
