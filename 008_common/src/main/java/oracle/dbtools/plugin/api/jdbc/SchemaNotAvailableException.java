package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * Raised when a connection to a schema cannot be made, for example because the schema is not
 * enabled or its pool is not valid.
 */
public class SchemaNotAvailableException extends SQLException
{
    /**
     * The schema name goes into the message and is also kept for schema(), so handlers can read it
     * without parsing the message text.
     */
    public SchemaNotAvailableException(String schema, Throwable cause)
    {
        super("The schema: " + schema + " is not available", cause);
        this.schema = schema;
    }

    /**
     * The name of the schema that could not be reached.
     */
    public String schema()
    {
        return schema;
    }

    private final String schema;

    private static final long serialVersionUID = 2317796931356307316L;
}
