/*
 * Maps the template element for JAXB and converts between its attributes and the typed values of
 * XMLResourceTemplate. The unmarshaller fills the fields through the no-argument constructor,
 * while the Builder and the copy constructor pass typed values through the private constructor,
 * which encodes them as attributes. The accessors decode those attributes again. The etag encodes
 * three cases: null means no tag, an empty string means a hashed tag, and any other text is the
 * query whose result is the tag. Handlers are always held as Handler instances so that they can be
 * marshalled.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The {@code template} element of a module:
 * {@code <template uri-template="emp/:id" priority="0" etag-type="HASH">} with its
 * {@code handler} elements. {@code etag-type} is HASH (a tag hashed from the response), QUERY (the
 * tag is the result of the {@code etag-query}) or NONE (the default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
/* package */ class Template implements XMLResourceTemplate
{
    /**
     * Builds a {@link Template}.
     */
    static class Builder implements XMLResourceTemplate.Builder
    {
        Builder()
        {
        }

        @Override
        public Builder pattern(String pattern)
        {
            this.pattern = pattern;
            return this;
        }

        @Override
        public Builder priority(int priority)
        {
            this.priority = priority;
            return this;
        }

        @Override
        public Builder etag(String etag)
        {
            this.etag = etag;
            return this;
        }

        @Override
        public Builder add(XMLResourceHandler handler)
        {
            handlers.add(handler);
            return this;
        }

        @Override
        public Builder add(Iterable<? extends XMLResourceHandler> handlers)
        {
            for (XMLResourceHandler handler : handlers)
            {
                add(handler);
            }
            return this;
        }

        @Override
        public Template build()
        {
            return new Template(pattern, priority, etag, handlers);
        }

        private String etag;
        private final List<XMLResourceHandler> handlers = new ArrayList<>();
        private String pattern;
        private int priority;
    }

    /**
     * Copies any template into the XML form.
     */
    Template(XMLResourceTemplate existing)
    {
        this(existing.pattern(), existing.priority(), existing.etag(), existing.handlers());
    }

    private Template(String pattern, int priority, String etag, Iterable<? extends XMLResourceHandler> handlers)
    {
        this.pattern = pattern;
        // A priority of 0 is stored as null so the attribute is left out; priority() reads null
        // back as 0.
        this.priority = priority == 0 ? null : Integer.valueOf(priority);
        // For example, null becomes no etag-type (NONE), "" becomes HASH, and "select max(updated)
        // from emp" becomes QUERY with that text as the etag-query.
        if (etag == null)
        {
            this.etagType = null;
        }
        else if (etag.isEmpty())
        {
            this.etagType = HASH;
        }
        else
        {
            this.etagType = QUERY;
            this.etagQuery = etag;
        }
        this.handlers = new ArrayList<>();
        for (XMLResourceHandler handler : handlers)
        {
            // Handler instances are kept as they are, and any other handler is copied into the XML
            // form.
            this.handlers.add(handler instanceof Handler ? (Handler) handler : new Handler(handler));
        }
    }

    /**
     * Used by JAXB; fields whose attributes or elements are absent stay null, which the accessors
     * allow for.
     */
    Template()
    {
    }

    @Override
    public String pattern()
    {
        // A missing uri-template reads as "", which is the module root.
        return pattern == null ? "" : pattern;
    }

    @Override
    public int priority()
    {
        return priority == null ? 0 : priority;
    }

    @Override
    public String etag()
    {
        // Matching ignores case and surrounding spaces, so " hash " is HASH; NONE, a missing value
        // and any unknown value all fall through to null.
        String type = etagType == null ? "" : etagType.trim().toUpperCase(Locale.ROOT);
        if (HASH.equals(type))
        {
            return "";
        }
        if (QUERY.equals(type))
        {
            // A QUERY type without an etag-query gives "", which callers cannot tell apart from
            // HASH.
            return etagQuery == null ? "" : etagQuery;
        }
        return null;
    }

    @Override
    public Iterable<? extends XMLResourceHandler> handlers()
    {
        // Null when the XML has no handler elements.
        return handlers == null ? Collections.<XMLResourceHandler>emptyList() : handlers;
    }

    @Override
    public String toString()
    {
        return "Template [pattern=" + pattern + ", priority=" + priority + ", etagType=" + etagType + ", handlers="
            + handlers + "]";
    }

    private static final String HASH = "HASH";
    private static final String QUERY = "QUERY";

    @XmlAttribute(name = "etag-query")
    private String etagQuery;

    @XmlAttribute(name = "etag-type")
    private String etagType;

    @XmlElement(name = "handler", namespace = Module._NS)
    private List<Handler> handlers;

    @XmlAttribute(name = "uri-template")
    private String pattern;

    @XmlAttribute
    private Integer priority;
}
