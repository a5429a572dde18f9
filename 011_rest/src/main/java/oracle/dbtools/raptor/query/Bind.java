package oracle.dbtools.raptor.query;

import java.util.Objects;

/**
 * A bind variable found in the text of a SQL statement or PL/SQL block: its name as written after
 * the colon (without quotes for a quoted name).
 */
public final class Bind
{
    private final String name;

    /**
     * @param name the bind variable name
     */
    public Bind(final String name)
    {
        // A null name fails here, so equals, hashCode and toString use the name without checks.
        this.name = Objects.requireNonNull(name);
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

    @Override
    public int hashCode()
    {
        return this.name.hashCode();
    }

    @Override
    public String toString()
    {
        // The name as it would be written in SQL, e.g. :id. A quoted name shows without its
        // quotes.
        return ":" + this.name;
    }
}
