package oracle.dbtools.raptor.query;

import java.util.Objects;

/**
 * A bind variable found in the text of a SQL statement or PL/SQL block: its name as written after
 * the colon (without quotes for a quoted name), and where it first appears.
 */
public final class Bind
{
    private final String name;

    private final int offset;

    /**
     * @param name the bind variable name
     * @param offset the position of its colon in the statement text
     */
    public Bind(final String name, final int offset)
    {
        this.name = Objects.requireNonNull(name);
        this.offset = offset;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof Bind && this.name.equals(((Bind) obj).name);
    }

    /**
     * @return the bind variable name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * @return the position of the bind variable's colon in the statement text
     */
    public int getOffset()
    {
        return this.offset;
    }

    @Override
    public int hashCode()
    {
        return this.name.hashCode();
    }

    @Override
    public String toString()
    {
        return ":" + this.name;
    }
}
