package oracle.dbtools.common.ucp;

/**
 * Raised when a request asks for a schema that the pool may not proxy to.
 */
public class ForbiddenSchemaException extends Exception
{
    public ForbiddenSchemaException(final String schema)
    {
        // A checked exception whose message names the schema asked for.
        super("Access to the schema " + schema + " is forbidden");
    }

    private static final long serialVersionUID = 1L;
}
