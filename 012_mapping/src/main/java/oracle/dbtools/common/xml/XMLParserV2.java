package oracle.dbtools.common.xml;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Gives DOM documents as the vendor's XML parser types, for code written against that parser.
 */
public final class XMLParserV2
{
    private XMLParserV2()
    {
    }

    /**
     * @return the shared instance
     */
    public static XMLParserV2 instance()
    {
        return INSTANCE;
    }

    /**
     * @param doc a document
     * @return a deep copy of it, as the vendor parser's document type
     */
    public XMLDocument clone(Document doc) throws TransformerException
    {
        // The argument is copied through JAXP first. Only that copy is handed to the vendor type,
        // never the caller's document.
        return XMLDocument.of(JAXP.instance().clone(doc));
    }

    private static final XMLParserV2 INSTANCE = new XMLParserV2();
}
