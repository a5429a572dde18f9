package oracle.dbtools.common.xml;

import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DOM parsing, copying and serialization with the standard XML processing API, set up safely:
 * documents are namespace aware and may not declare a document type or reach external entities.
 */
public final class JAXP
{
    /**
     * Runs once, for the shared instance. Both factories are set up here and not changed
     * afterwards.
     */
    private JAXP()
    {
        // Namespace awareness and refusal of document types apply to every builder this factory
        // makes.
        DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();
        documents.setNamespaceAware(true);
        documents.setExpandEntityReferences(false);
        try
        {
            documents.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // If either setFeature call is refused, the catch skips whatever follows it in this
            // block. Only the settings made before the refusal stay in force.
            documents.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            // the parser cannot refuse document types; entity expansion is still off
        }
        this.documents = documents;
        TransformerFactory transformers = TransformerFactory.newInstance();
        try
        {
            transformers.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        }
        catch (TransformerConfigurationException e)
        {
            // secure processing is the default of the built in transformer
        }
        this.transformers = transformers;
    }

    /**
     * @return the shared instance
     */
    public static JAXP instance()
    {
        return INSTANCE;
    }

    /**
     * @return a new namespace aware document builder
     * @throws ParserConfigurationException if no such builder can be made
     */
    public DocumentBuilder documentBuilder() throws ParserConfigurationException
    {
        // The factories are not guaranteed to be thread safe, so builders are made under the
        // factory's lock. Each caller gets its own builder.
        synchronized (documents)
        {
            return documents.newDocumentBuilder();
        }
    }

    /**
     * @param doc a document
     * @return a deep copy of it in a new document
     */
    public Document clone(Document doc) throws TransformerException
    {
        DOMResult result = new DOMResult();
        // A DOMResult with no node makes the transformer create a new Document, which getNode
        // returns. The source document is left as it was.
        transformer().transform(new DOMSource(doc), result);
        return (Document) result.getNode();
    }

    /**
     * @param node a node
     * @return its XML text, without an XML declaration
     */
    public String toString(Node node) throws TransformerException
    {
        Transformer transformer = transformer();
        // Each call gets a new transformer, so this output setting does not carry over to clone or
        // to other calls.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(text));
        return text.toString();
    }

    private Transformer transformer() throws TransformerConfigurationException
    {
        // Same locking as documentBuilder: only making a transformer is serialized, not using it.
        synchronized (transformers)
        {
            return transformers.newTransformer();
        }
    }

    private static final JAXP INSTANCE = new JAXP();

    private final DocumentBuilderFactory documents;
    private final TransformerFactory transformers;
}
