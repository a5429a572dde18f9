package oracle.dbtools.raptor.datatypes;

/**
 * A built-in database type, bound and read through a standard JDBC type code. Made by
 * {@link DataTypeFactory}.
 */
public final class StandardDataType extends DataType
{
    /**
     * Package-private, so only code in this package, such as the factory, creates instances.
     */
    StandardDataType(final TypeMetadata metadata, final int sqlType, final Class<?> javaType,
            final DataTypeConnectionProvider connectionProvider)
    {
        super(metadata, sqlType, javaType, connectionProvider);
    }
}
