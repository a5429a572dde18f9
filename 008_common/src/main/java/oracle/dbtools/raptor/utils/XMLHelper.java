package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.xml.parser.v2.XMLNode;

/**
 * Helpers for reading XML documents.
 */
public final class XMLHelper
{
    private XMLHelper()
    {
    }

    /**
     * The child elements of a node that have the given name, in document order. The name is
     * matched against the local name when the element has one, otherwise against the tag name.
     *
     * @param parent the node, may be null
     * @param name the element name
     * @return the elements, empty when there are none
     */
    public static XMLNode[] getChildNodes(final Node parent, final String name)
    {
        final List<XMLNode> matches = new ArrayList<>();
        // A null parent gives an empty array, not null.
        if (parent != null)
        {
            final NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                final Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    // getLocalName() is null for elements created without namespace support. The
                    // tag name is then used, and it may include a prefix.
                    final String childName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                    // A null name throws NullPointerException, but only once an element child is
                    // reached.
                    if (name.equals(childName))
                    {
                        matches.add(child instanceof XMLNode ? (XMLNode) child : XMLNode.of(child));
                    }
                }
            }
        }
        return matches.toArray(new XMLNode[0]);
    }
}
