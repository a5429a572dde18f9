package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A member of a REST enabled database object: a column of a table or view, or an argument of a
 * program. It has a name, an optional alias used in the JSON, and either a Java type or a database
 * type.
 */
public interface JDBCObjectGeneratorMember extends DataIdentifier, Aliasable
{
    /**
     * @return the alias used in the JSON, or null to derive one from the name
     */
    @Override
    String aliasing();

    /**
     * @return the database type, or null when the member is typed by {@link #type()}
     */
    DataType datatype();

    /**
     * @return a builder of a changed copy
     */
    Builder modify();

    /**
     * @return the member name in the database
     */
    @Override
    String name();

    /**
     * @return the Java type of the values; {@code Object} when a database type is given
     */
    Class<?> type();

    /**
     * Builds a {@link JDBCObjectGeneratorMember}.
     */
    interface Builder extends DataIdentifier.Builder
    {
        /**
         * Null leaves the alias to be derived from the name.
         */
        Builder aliasing(String aliasing);

        /**
         * The member takes its typing from whichever type setter ran last, because each one clears
         * the other.
         */
        JDBCObjectGeneratorMember build();

        Builder name(String name);

        /**
         * Sets the Java type, clearing any database type.
         */
        Builder type(Class<?> type);

        /**
         * Sets the database type; the Java type becomes {@code Object}.
         */
        Builder type(DataType datatype);
    }
}
