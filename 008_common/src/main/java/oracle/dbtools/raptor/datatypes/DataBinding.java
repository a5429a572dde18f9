package oracle.dbtools.raptor.datatypes;

/**
 * A parameter to bind: its name or bind token, its type and its direction.
 */
public interface DataBinding
{
    /**
     * The type of the values bound.
     *
     * @return the type
     */
    DataType getDataType();

    /**
     * The direction.
     *
     * @return the binding mode
     */
    BindingMode getMode();

    /**
     * The name, such as {@code :3} for the third placeholder.
     *
     * @return the name
     */
    String getName();
}
