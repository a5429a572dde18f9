package oracle.dbtools.fop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.xml.sax.SAXException;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Renders documents with Apache FOP: an XML document is turned into XSL-FO by an XSLT stylesheet,
 * and XSL-FO is rendered as PDF. Relative references (images, fonts) resolve against the base URI.
 */
public class FOPUtils
{
    /**
     * @param baseURI the URI relative references resolve against, may be null
     * @param conf the settings of the request
     */
    public FOPUtils(URI baseURI, Configuration conf)
    {
        // A null base becomes the working directory, so baseURI is never null and xml2fop can
        // always take its text as the system id.
        this.baseURI = baseURI == null ? new File(".").toURI() : baseURI;
        this.conf = conf;
    }

    /**
     * Renders XSL-FO as PDF.
     *
     * @param out where the PDF is written
     * @param fo the XSL-FO document
     */
    public void fop2pdf(OutputStream out, String fo) throws TransformerException, SAXException, IOException
    {
        // A new factory per call. Relative image and font references in the FO resolve against
        // baseURI.
        FopFactory factory = FopFactory.newInstance(baseURI);
        Fop fop;
        try
        {
            fop = factory.newFop(MimeConstants.MIME_PDF, out);
        }
        catch (FOPException e)
        {
            // A factory failure reaches the caller as a SAXException, the same type as errors
            // raised while parsing the FO below.
            throw new SAXException(e);
        }
        // The identity transform has no stylesheet. It streams the FO text as SAX events into FOP,
        // which writes the PDF to out as the events arrive.
        Transformer identity = transformers().newTransformer();
        Source source = new StreamSource(new StringReader(fo));
        Result result = new SAXResult(fop.getDefaultHandler());
        identity.transform(source, result);
        // out is flushed but not closed; the caller owns it.
        out.flush();
    }

    @Override
    public String toString()
    {
        // Shows only whether a configuration is present, never its settings.
        return "FOPUtils [baseURI=" + baseURI + ", conf=" + (conf != null) + "]";
    }

    /**
     * Transforms an XML document with an XSLT stylesheet, giving the XSL-FO document.
     *
     * @param xml the data
     * @param xsl the stylesheet
     */
    public String xml2fop(String xml, String xsl) throws TransformerException
    {
        TransformerFactory factory = transformers();
        // Both sources get baseURI as system id, so relative references in the stylesheet and the
        // data resolve against it, within what the factory allows.
        Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xsl), baseURI.toString()));
        StringWriter fo = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml), baseURI.toString()), new StreamResult(fo));
        return fo.toString();
    }

    /**
     * A transformer factory that refuses external DTDs and stylesheets.
     */
    private static TransformerFactory transformers()
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        try
        {
            // Some factories may not support secure processing; they are used anyway.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        }
        catch (javax.xml.transform.TransformerConfigurationException e)
        {
            // a factory without secure processing still works
        }
        try
        {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        }
        catch (IllegalArgumentException e)
        {
            // attributes a factory does not know are left unset
        }
        return factory;
    }

    private final URI baseURI;

    private final Configuration conf;
}
