package oracle.dbtools.url.mapping;

/**
 * Names the message bundle of the URL mapping classes; the texts are in
 * {@code URLMappingMessages.properties} beside this class.
 */
public final class URLMappingMessages
{
    /**
     * No instances are made; only the class name is used, to locate the bundle.
     */
    private URLMappingMessages()
    {
    }
}
