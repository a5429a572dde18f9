// Stand-in for the vendor's XML parser type of the same name: only the members this project calls.
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * A node of the vendor parser's DOM. The stand-in's nodes are views of the JDK's DOM nodes: every
 * node they return, directly or through node lists and attribute maps, is again an
 * {@code XMLNode}, and it implements the same {@code org.w3c.dom} interfaces (Element, Attr, Text,
 * ...) as the JDK node behind it.
 */
public interface XMLNode extends Node
{
    /**
     * @param node a DOM node, or null
     * @return the node as an {@code XMLNode} (an {@link XMLDocument} for a document), or null; the
     *         same view object each time for the same node
     */
    static XMLNode of(final Node node)
    {
        return XMLNodes.wrap(node);
    }
}
