package oracle.dbtools.rest.resource.modules.xml;

import org.w3c.dom.Document;

import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * The source of a handler of a module read from XML: the text of its {@code source} element or
 * its {@code script} element.
 */
public interface XMLResourceHandlerContent extends ResourceHandlerContent
{
    /**
     * @return a builder starting from this content
     */
    Builder modify();

    /**
     * Builds an {@link XMLResourceHandlerContent}.
     */
    interface Builder
    {
        /**
         * The content holds either text or a copy of a document, never both. The later of text()
         * and xml() wins, because each drops the other.
         */
        XMLResourceHandlerContent build();

        /**
         * Makes the content text, dropping any XML.
         */
        Builder text(String text);

        /**
         * Makes the content a copy of the document, dropping any text.
         */
        Builder xml(Document doc);
    }
}
