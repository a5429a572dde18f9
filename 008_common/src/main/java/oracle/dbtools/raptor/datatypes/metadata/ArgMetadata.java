package oracle.dbtools.raptor.datatypes.metadata;

import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * An argument of a stored procedure or function, as the data dictionary describes it: its name
 * (null for a function's return value), position, direction and type attributes.
 */
public class ArgMetadata
{
    /**
     * Creates the argument.
     *
     * @param name the argument name, null for a function's return value
     * @param position the position, 0 for a function's return value
     * @param mode the direction
     * @param attributes the type attributes
     */
    public ArgMetadata(final String name, final int position, final BindingMode mode,
            final Map<TypeMetadata.Attribute, Object> attributes)
    {
        this.name = name;
        this.position = position;
        // A null mode defaults to IN.
        this.mode = mode == null ? BindingMode.IN : mode;
        // Passing through TypeMetadata drops null keys and values and stores an unmodifiable copy.
        this.attributes = new TypeMetadata(attributes).getAttributes();
    }

    /**
     * The argument's name and type metadata, made by the given factory.
     *
     * @param factory the factory
     * @return the name and metadata
     */
    public NamedValue<TypeMetadata> extractTypeMetadata(final DataTypeFactory factory)
    {
        // The name passes through unchanged, so the return value keeps its null name.
        return new NamedValue<>(name, factory.getTypeMetadata(attributes));
    }

    /**
     * The direction.
     *
     * @return the binding mode
     */
    public BindingMode getMode()
    {
        return mode;
    }

    /**
     * The argument name.
     *
     * @return the name, null for a function's return value
     */
    public String getName()
    {
        return name;
    }

    /**
     * The position.
     *
     * @return the position, 0 for a function's return value
     */
    public int getPosition()
    {
        return position;
    }

    @Override
    public String toString()
    {
        // A TypeMetadata is made only to format the type, such as NUMBER(10,2).
        return "ArgMetadata [" + name + " " + mode + " " + new TypeMetadata(attributes) + " at " + position + "]";
    }

    private final Map<TypeMetadata.Attribute, Object> attributes;
    private final BindingMode mode;
    private final String name;
    private final int position;
}
