// Stand-in for the vendor's XML parser type of the same name: only the members this project calls.
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

/**
 * A document of the vendor parser's DOM: a view of a JDK DOM document (see {@link XMLNode}).
 */
public interface XMLDocument extends XMLNode, Document
{
    /**
     * @param document a DOM document, or null
     * @return the document as an {@code XMLDocument}, or null
     */
    static XMLDocument of(final Document document)
    {
        return (XMLDocument) XMLNodes.wrap(document);
    }
}
