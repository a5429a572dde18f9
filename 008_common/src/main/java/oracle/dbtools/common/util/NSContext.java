package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A fixed {@link NamespaceContext} that binds prefixes to namespace URIs, for XPath expressions.
 */
public final class NSContext implements NamespaceContext
{
    private final Map<String, String> namespaces;

    private NSContext(Map<String, String> namespaces)
    {
        this.namespaces = namespaces;
    }

    @Override
    public String getNamespaceURI(String prefix)
    {
        if (prefix == null)
        {
            throw new IllegalArgumentException("prefix");
        }
        if (XMLConstants.XML_NS_PREFIX.equals(prefix))
        {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
        {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        String uri = namespaces.get(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    @Override
    public String getPrefix(String namespaceURI)
    {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI)
    {
        if (namespaceURI == null)
        {
            throw new IllegalArgumentException("namespaceURI");
        }
        if (XMLConstants.XML_NS_URI.equals(namespaceURI))
        {
            return Collections.singleton(XMLConstants.XML_NS_PREFIX).iterator();
        }
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
        {
            return Collections.singleton(XMLConstants.XMLNS_ATTRIBUTE).iterator();
        }
        LinkedHashMap<String, String> matches = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> binding : namespaces.entrySet())
        {
            if (namespaceURI.equals(binding.getValue()))
            {
                matches.put(binding.getKey(), binding.getValue());
            }
        }
        return Collections.unmodifiableSet(matches.keySet()).iterator();
    }

    /**
     * @param bindings prefix and namespace URI pairs, for example
     *            {@code {"j", "http://java.sun.com/xml/ns/j2ee"}}
     * @return a context binding each prefix to the URI that follows it
     * @throws IllegalArgumentException if the number of strings is odd
     */
    public static NamespaceContext namespaceContext(String... bindings)
    {
        if (bindings.length % 2 != 0)
        {
            throw new IllegalArgumentException("prefix and namespace URI must come in pairs");
        }
        LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();
        for (int i = 0; i < bindings.length; i += 2)
        {
            namespaces.put(bindings[i], bindings[i + 1]);
        }
        return new NSContext(Collections.unmodifiableMap(namespaces));
    }
}
