package oracle.dbtools.raptor.datatypes;

import java.util.Objects;

/**
 * A named, typed statement parameter with a direction.
 */
public final class DataParameter implements DataBinding
{
    /**
     * Creates the parameter.
     *
     * @param name the name or bind token
     * @param dataType the type
     * @param mode the direction, IN when null
     */
    public DataParameter(final String name, final DataType dataType, final BindingMode mode)
    {
        this.name = name;
        this.dataType = dataType;
        // Defaulting to IN keeps getMode non-null, which BindingStrategy dereferences.
        this.mode = mode == null ? BindingMode.IN : mode;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof DataParameter))
        {
            return false;
        }
        final DataParameter other = (DataParameter) obj;
        // Name and type may be null. The mode is an enum, so == is enough.
        return Objects.equals(name, other.name) && Objects.equals(dataType, other.dataType) && mode == other.mode;
    }

    @Override
    public DataType getDataType()
    {
        return dataType;
    }

    @Override
    public BindingMode getMode()
    {
        return mode;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal parameters hash alike.
        return Objects.hash(name, dataType, mode);
    }

    @Override
    public String toString()
    {
        return name + " " + mode + " " + dataType;
    }

    private final DataType dataType;
    private final BindingMode mode;
    private final String name;
}
