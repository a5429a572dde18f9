package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses XML documents and evaluates XPath expressions over them.
 */
public abstract class XPaths
{
    /**
     * With a private constructor, the abstract class has no instances and no subclasses outside
     * this file.
     */
    private XPaths()
    {
    }

    /**
     * @param text the XPath expression
     * @param namespaces binds the prefixes the expression uses
     * @return the expression, checked for syntax
     * @throws IllegalArgumentException if the expression is not valid XPath
     */
    public static Expression expression(String text, NamespaceContext namespaces)
    {
        Expression expression = new Expression(text, namespaces);
        try
        {
            // Compiled only to check syntax early; the compiled form is dropped, and each select
            // evaluates the text again.
            expression.xpath().compile(text);
        }
        catch (XPathExpressionException e)
        {
            // The message is the expression text, so the failing expression shows in the error.
            throw new IllegalArgumentException(text, e);
        }
        return expression;
    }

    /**
     * Parses a namespace aware DOM document. External DTDs and entities are not loaded.
     *
     * @param content the XML text; it is read but not closed
     * @return the document
     * @throws IOException if the content cannot be read or is not well formed XML
     */
    public static Document parse(InputStream content) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            // A parser that rejects secure processing ends in IOException, since setFeature throws
            // ParserConfigurationException.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // These feature names are parser specific; trySetFeature ignores any the parser does
            // not know.
            trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(content);
        }
        catch (ParserConfigurationException | SAXException e)
        {
            // Parser setup failures and malformed XML both reach the caller as IOException.
            throw new IOException(e);
        }
    }

    /**
     * Parses the content and evaluates the expression against the document.
     *
     * @see #select(Object, Expression, Class)
     */
    public static <T> T select(InputStream content, Expression expression, Class<T> type) throws IOException
    {
        return select(parse(content), expression, type);
    }

    /**
     * Evaluates the expression with the given node (or document) as context.
     *
     * @param item the context node
     * @param expression the expression
     * @param type the result wanted: {@link Node}, {@link NodeList}, {@link String}, {@link Boolean}
     *            or {@link Number} ({@link Double})
     * @return the result, for a {@link Node} null when nothing matches
     * @throws IOException if the expression cannot be evaluated
     */
    public static <T> T select(Object item, Expression expression, Class<T> type) throws IOException
    {
        try
        {
            // An unsupported type throws IllegalArgumentException from returnType, not
            // IOException, before evaluation starts.
            Object result = expression.xpath().evaluate(expression.text(), item, returnType(type));
            // A Node subtype such as Element is evaluated as NODE, so a match of another node kind
            // fails this cast with ClassCastException.
            return type.cast(result);
        }
        catch (XPathExpressionException e)
        {
            throw new IOException(e);
        }
    }

    private static QName returnType(Class<?> type)
    {
        // Node and its subtypes all ask for a single NODE; the cast in select narrows the result.
        if (Node.class.isAssignableFrom(type))
        {
            return XPathConstants.NODE;
        }
        if (NodeList.class.isAssignableFrom(type))
        {
            return XPathConstants.NODESET;
        }
        if (String.class.equals(type))
        {
            return XPathConstants.STRING;
        }
        if (Boolean.class.equals(type))
        {
            return XPathConstants.BOOLEAN;
        }
        // XPath numbers are Double, so Number and Double both map to NUMBER; Integer and any other
        // class is rejected.
        if (Number.class.equals(type) || Double.class.equals(type))
        {
            return XPathConstants.NUMBER;
        }
        throw new IllegalArgumentException(type.getName());
    }

    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try
        {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e)
        {
            // the parser does not know the feature; its default applies
        }
    }

    /**
     * An XPath expression with the namespace bindings it needs. Instances are immutable and may be
     * shared between threads: each evaluation compiles its own XPath.
     */
    public static final class Expression
    {
        private final NamespaceContext namespaces;
        private final String text;

        private Expression(String text, NamespaceContext namespaces)
        {
            this.text = text;
            this.namespaces = namespaces;
        }

        String text()
        {
            return text;
        }

        XPath xpath()
        {
            // XPath objects are not thread safe, so a new one is made for each call; without a
            // namespace context the factory default applies.
            XPath xpath = XPathFactory.newInstance().newXPath();
            if (namespaces != null)
            {
                xpath.setNamespaceContext(namespaces);
            }
            return xpath;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
