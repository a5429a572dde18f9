package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.ResultSet;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.jdbc.OracleTypes;

/**
 * The REF CURSOR type: its values are open result sets.
 */
public class CURSOR extends DataType
{
    /**
     * @param metadata the type's metadata
     * @param connectionProvider gives the connection the type belongs to
     */
    public CURSOR(TypeMetadata metadata, DataTypeConnectionProvider connectionProvider)
    {
        // Pairs the JDBC type code OracleTypes.CURSOR with ResultSet as the Java class of the
        // type's values.
        super(metadata, OracleTypes.CURSOR, ResultSet.class, connectionProvider);
    }
}
