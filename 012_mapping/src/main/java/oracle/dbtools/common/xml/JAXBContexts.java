package oracle.dbtools.common.xml;

import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads and writes XML documents bound to JAXB annotated classes, keeping one
 * {@link JAXBContext} per set of classes since contexts are costly to make.
 */
@Provides
@ApplicationScoped
public class JAXBContexts
{
    @Inject
    public JAXBContexts()
    {
    }

    /**
     * Reads a document whose root element is bound to the given type.
     *
     * @param content the XML text
     * @param type the class of the root element
     * @param others other classes the document uses
     */
    public <T> T read(Reader content, Class<T> type, Class<?>... others) throws JAXBException
    {
        // The context is cached per class list, so repeated reads of one type make no new context.
        // Only the unmarshaller is made per call.
        Unmarshaller unmarshaller = context(type, others).createUnmarshaller();
        Object value = unmarshaller.unmarshal(content);
        // A root declared through an element factory instead of @XmlRootElement unmarshals as a
        // JAXBElement wrapper. Unwrap it so the cast below sees the bound value.
        if (value instanceof javax.xml.bind.JAXBElement)
        {
            value = ((javax.xml.bind.JAXBElement<?>) value).getValue();
        }
        // Throws ClassCastException when the root element is bound to a class other than the given
        // type.
        return type.cast(value);
    }

    /**
     * Writes the value as an indented UTF-8 document.
     *
     * @param out where to write
     * @param value the root element
     * @param types the classes the document uses
     */
    public void write(Writer out, Object value, Class<?>... types) throws JAXBException
    {
        // The first class is the root type and the rest are extra classes. For example (A, B, C)
        // gives type A and others [B, C]. With no types, the value's own class is used.
        Class<?>[] others = types.length > 1 ? Arrays.copyOfRange(types, 1, types.length) : new Class<?>[0];
        Class<?> type = types.length > 0 ? types[0] : value.getClass();
        Marshaller marshaller = context(type, others).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(value, out);
    }

    private JAXBContext context(Class<?> type, Class<?>... others) throws JAXBException
    {
        Class<?>[] classes = new Class<?>[others.length + 1];
        classes[0] = type;
        System.arraycopy(others, 0, classes, 1, others.length);
        // List equality follows element order, so (A, B) and (B, A) are different keys and get
        // separate contexts.
        List<Class<?>> key = Arrays.asList(classes);
        JAXBContext context = contexts.get(key);
        if (context == null)
        {
            // Two threads may both miss and each build a context. putIfAbsent keeps the first one
            // stored and the other thread returns it, so each key ends up with one shared context.
            context = JAXBContext.newInstance(classes);
            JAXBContext existing = contexts.putIfAbsent(key, context);
            if (existing != null)
            {
                context = existing;
            }
        }
        return context;
    }

    private final ConcurrentMap<List<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<>();
}
