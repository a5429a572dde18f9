package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A named value of a statement, such as a parameter or a column, and its type: either a Java
 * class or a database {@link DataType}.
 */
public interface DataIdentifier
{
    /**
     * The database type, when one is known.
     *
     * @return the database type, or null when the Java class decides
     */
    DataType datatype();

    /**
     * A builder for a changed copy.
     *
     * @return the builder
     */
    Builder modify();

    /**
     * The name.
     *
     * @return the name
     */
    String name();

    /**
     * The Java class of the values.
     *
     * @return the class
     */
    Class<?> type();

    /**
     * Builds a {@link DataIdentifier}.
     */
    interface Builder
    {
        /**
         * Creates the identifier.
         *
         * @return the identifier
         */
        DataIdentifier build();

        /**
         * Sets the name.
         *
         * @param name the name
         * @return this
         */
        Builder name(String name);

        /**
         * Sets the Java class of the values, clearing any database type.
         *
         * @param type the class
         * @return this
         */
        Builder type(Class<?> type);

        /**
         * Sets the database type.
         *
         * @param datatype the database type
         * @return this
         */
        Builder type(DataType datatype);
    }
}
