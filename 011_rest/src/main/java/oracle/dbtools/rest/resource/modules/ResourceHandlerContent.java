package oracle.dbtools.rest.resource.modules;

import org.w3c.dom.Document;

/**
 * The source of a resource handler: either plain text (usually SQL) or an XML script.
 */
public interface ResourceHandlerContent
{
    /**
     * The kinds of handler source.
     */
    enum ContentKind
    {
        /**
         * Check contentKind() before calling text() or xml(), because the accessor for the other
         * kind returns null.
         */
        TEXT, XML
    }

    /**
     * @return which kind of source this is
     */
    ContentKind contentKind();

    /**
     * @return the text of a TEXT source, null for an XML source
     */
    String text();

    /**
     * @return the document of an XML source, null for a TEXT source
     */
    Document xml();
}
