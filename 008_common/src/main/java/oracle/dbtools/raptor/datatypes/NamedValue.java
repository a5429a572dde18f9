package oracle.dbtools.raptor.datatypes;

import java.util.Objects;

/**
 * A value with a name, such as the type of a named argument.
 *
 * @param <T> the type of the value
 */
public final class NamedValue<T>
{
    /**
     * Creates the pair.
     *
     * @param name the name, may be null
     * @param value the value
     */
    public NamedValue(final String name, final T value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // A NamedValue of any type parameter can be equal; null names and null values are equal to
        // each other.
        return obj instanceof NamedValue && Objects.equals(name, ((NamedValue<?>) obj).name)
                && Objects.equals(value, ((NamedValue<?>) obj).value);
    }

    /**
     * The name.
     *
     * @return the name, may be null
     */
    public String getName()
    {
        return name;
    }

    /**
     * The value.
     *
     * @return the value
     */
    public T getValue()
    {
        return value;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares.
        return Objects.hash(name, value);
    }

    @Override
    public String toString()
    {
        // A null name is written as "null=".
        return name + "=" + value;
    }

    private final String name;
    private final T value;
}
