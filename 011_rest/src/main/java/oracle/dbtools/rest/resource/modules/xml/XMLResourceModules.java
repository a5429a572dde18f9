/*
 * Reads module XML into Module objects and writes them back through one JAXB context built from
 * Module. read parses through a shared StAX factory that has DTD support and external entities
 * turned off, then unmarshals the result. write marshals a Module, first rebuilding any other
 * XMLResourceModule into one. The builder methods hand out the same Module, Template, Handler and
 * Parameter types that read produces, so built and parsed modules take the same path through
 * write. JAXB and StAX failures are reported as IOException, carrying the most specific message
 * that message can find.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads and writes resource modules in their XML form:
 *
 * <pre>
 * &lt;module xmlns="http://xmlns.oracle.com/apex/resource-template" name="hr" uri-prefix="hr/"
 *         published="true" page-size="25" origins-allowed="" pre-hook="" parsing-schema=""&gt;
 *   &lt;template uri-template="emp/:id"&gt;
 *     &lt;handler method="GET" source-type="json/query;type=single"&gt;
 *       &lt;source&gt;select * from emp where empno = :id&lt;/source&gt;
 *     &lt;/handler&gt;
 *   &lt;/template&gt;
 * &lt;/module&gt;
 * </pre>
 *
 * All elements are in the module namespace; the attributes are unqualified. Document type
 * declarations are not allowed.
 */
@Provides
public class XMLResourceModules
{
    /**
     * The injector calls this; the class keeps no per-instance state, so every instance shares the
     * static factory and context.
     */
    @Inject
    public XMLResourceModules()
    {
    }

    /**
     * @param in the XML
     * @return the module
     * @throws IOException if the stream cannot be read or does not hold a valid module
     */
    public XMLResourceModule read(InputStream in) throws IOException
    {
        // Declared outside the try so the finally block can close it; it stays null if creating
        // the reader fails, and then nothing is closed.
        XMLStreamReader reader = null;
        try
        {
            reader = INPUT.createXMLStreamReader(in);
            // Marshallers and unmarshallers are not thread safe, so each call makes its own from
            // the shared context.
            Unmarshaller unmarshaller = context().createUnmarshaller();
            Object module = unmarshaller.unmarshal(reader);
            // Unmarshalling succeeds for any root element the context knows, so the result is
            // checked; this IOException is thrown inside the try but is not caught by the JAXB
            // catch below.
            if (!(module instanceof Module))
            {
                throw new IOException("Not a resource module: " + module);
            }
            return (Module) module;
        }
        catch (JAXBException | XMLStreamException e)
        {
            throw new IOException("Invalid resource module: " + message(e), e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // Closing the stream reader frees only the parser; per StAX the input stream
                    // stays open, and the caller still owns it and must close it.
                    reader.close();
                }
                catch (XMLStreamException e)
                {
                    // nothing more to read
                }
            }
        }
    }

    /**
     * Writes a module as XML.
     */
    public void write(XMLResourceModule module, OutputStream out) throws IOException
    {
        // A Module is written as it is; any other module is copied into a Module, with its
        // pre-hook and allowed origins also passed to the builder, so the marshaller only ever
        // sees the class the context was built for.
        Module xml = module instanceof Module ? (Module) module : (Module) new Module.Builder(module)
            .preHook(module.preHook())
            .originsAllowed(module.originsAllowed().toArray(new String[0]))
            .build();
        try
        {
            Marshaller marshaller = context().createMarshaller();
            // Asks for indented output encoded as UTF-8.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(xml, out);
        }
        catch (JAXBException e)
        {
            throw new IOException("Cannot write resource module: " + message(e), e);
        }
    }

    /**
     * @return the media type of module XML
     */
    public ContentType contentType()
    {
        return CONTENT_TYPE;
    }

    /**
     * Each call returns a new builder, so callers never share builder state.
     */
    public XMLResourceModule.Builder moduleBuilder()
    {
        return new Module.Builder();
    }

    public XMLResourceTemplate.Builder templateBuilder()
    {
        return new Template.Builder();
    }

    public XMLResourceHandler.Builder handlerBuilder()
    {
        return new Handler.Builder();
    }

    public XMLResourceParameter.Builder parameterBuilder()
    {
        return new Parameter.Builder();
    }

    private static String message(Exception e)
    {
        // Walks down the cause chain to the first throwable that has a message, stopping at the
        // last cause when none has one.
        Throwable cause = e;
        while (cause.getMessage() == null && cause.getCause() != null)
        {
            cause = cause.getCause();
        }
        // A JAXBException with no message of its own reports its linked exception instead, for
        // example a wrapped XMLStreamException; this overrides the result of the walk above.
        if (e instanceof JAXBException && ((JAXBException) e).getLinkedException() != null
            && e.getMessage() == null)
        {
            cause = ((JAXBException) e).getLinkedException();
        }
        // String.valueOf yields "null" when no throwable it reached has a message.
        return String.valueOf(cause.getMessage());
    }

    /**
     * The context is built lazily on first use and then kept; JAXBContext is thread safe, and
     * synchronized makes sure only one is ever built.
     */
    private static synchronized JAXBContext context() throws JAXBException
    {
        if (context == null)
        {
            context = JAXBContext.newInstance(Module.class);
        }
        return context;
    }

    private static final ContentType CONTENT_TYPE = ContentType.contentType("application/vnd.oracle.apex+xml");

    private static final XMLInputFactory INPUT = XMLInputFactory.newFactory();

    static
    {
        // This block runs after INPUT is initialized because static initializers run in textual
        // order. The factory is shared by every read, so these settings apply to every module
        // parsed.
        INPUT.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        INPUT.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private static JAXBContext context;
}
