package oracle.dbtools.common;

/**
 * Names the message bundle of the database pool classes; the texts are in
 * {@code DbCommonMessages.properties} beside this class.
 */
public final class DbCommonMessages
{
    /**
     * Never instantiated; the class only names the bundle.
     */
    private DbCommonMessages()
    {
    }
}
