/*
 * Maps the handler element for JAXB and converts between its raw attribute strings and the typed
 * values of XMLResourceHandler. A handler is made in one of three ways: the unmarshaller fills the
 * fields through the no-argument constructor, the Builder collects typed values, or the copy
 * constructor reads another handler's accessors. The last two both pass through the private
 * constructor, which encodes each value as the string or element it will be written as. The
 * accessors decode those fields again, so values round-trip. The one piece of mutable state is the
 * content, which content() builds lazily under the object's lock.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * The {@code handler} element of a template:
 *
 * <pre>
 * &lt;handler method="GET" source-type="json/query" items-per-page="25" pagination="item-offset"
 *          mimes-allowed="application/json"&gt;
 *   &lt;source&gt;select * from emp&lt;/source&gt;
 *   &lt;parameter .../&gt;
 * &lt;/handler&gt;
 * </pre>
 *
 * The source is either the text of a {@code source} element or a {@code script} element. The
 * optional {@code pagination} is {@code item-offset}, {@code page-offset} or {@code none}; without
 * it the generator's own strategy applies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
/* package */ class Handler implements XMLResourceHandler
{
    /**
     * Builds a {@link Handler}.
     */
    static class Builder implements XMLResourceHandler.Builder
    {
        Builder()
        {
        }

        @Override
        public Builder method(String method)
        {
            this.method = method;
            return this;
        }

        @Override
        public Builder type(String type)
        {
            this.type = type;
            return this;
        }

        @Override
        public Builder pageSize(int pageSize)
        {
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public Builder pagination(PaginationStrategy pagination)
        {
            this.pagination = pagination;
            return this;
        }

        @Override
        public Builder acceptable(String... mediaTypes)
        {
            this.acceptable = mediaTypes == null ? null : Arrays.asList(mediaTypes);
            return this;
        }

        @Override
        public Builder content(String text)
        {
            this.content = new Content.Builder().text(text).build();
            return this;
        }

        @Override
        public Builder add(XMLResourceParameter parameter)
        {
            parameters.add(parameter);
            return this;
        }

        @Override
        public Builder add(Iterable<? extends XMLResourceParameter> parameters)
        {
            for (XMLResourceParameter parameter : parameters)
            {
                add(parameter);
            }
            return this;
        }

        @Override
        public Handler build()
        {
            return new Handler(method, type, pageSize, pagination, acceptable, content, parameters);
        }

        private List<String> acceptable;
        private XMLResourceHandlerContent content;
        private String method;
        /**
         * -1 means no page size was given; the private constructor turns any negative value into a
         * missing attribute.
         */
        private int pageSize = -1;
        private PaginationStrategy pagination;
        private final List<XMLResourceParameter> parameters = new ArrayList<>();
        private String type;
    }

    /**
     * Copies any handler into the XML form.
     */
    Handler(XMLResourceHandler existing)
    {
        // Reads through the other handler's accessors, so it gets decoded values such as the
        // upper-cased method and -1 for no page size, and the private constructor encodes them
        // again.
        this(existing.method(), existing.type(), existing.pageSize(), existing.pagination(), existing.acceptable(),
            existing.content(), existing.parameters());
    }

    private Handler(String method, String type, int pageSize, PaginationStrategy pagination,
        Iterable<String> acceptable, XMLResourceHandlerContent content,
        Iterable<? extends XMLResourceParameter> parameters)
    {
        this.method = method;
        this.type = type;
        // A negative size is stored as null, so no items-per-page attribute is written, and
        // pageSize() turns null back into -1; for example, -5 is stored as null and reads back as
        // -1.
        this.pageSize = pageSize < 0 ? null : Integer.valueOf(pageSize);
        // The enum name is written lower-case with hyphens, so ITEM_OFFSET becomes item-offset and
        // NOT_PAGINATED becomes not-paginated; pagination() reverses this through valueOf.
        this.pagination = pagination == null ? null : pagination.name().toLowerCase(Locale.ROOT).replace('_', '-');
        String mimes = acceptable == null ? null : Iterables.join(acceptable, ",");
        // An empty joined list is stored as null so the attribute is left out; for example, an
        // empty array joins to "", and acceptable() then returns null.
        this.mimesAllowed = NullOrEmpty.nullOrEmpty(mimes) ? null : mimes;
        if (content != null)
        {
            // XML content with a document is kept as its root element in the script list; any
            // other content keeps its text, which becomes the source element.
            if (content.contentKind() == ResourceHandlerContent.ContentKind.XML && content.xml() != null)
            {
                this.script = new ArrayList<>();
                this.script.add(content.xml().getDocumentElement());
            }
            else
            {
                this.source = content.text();
            }
        }
        this.parameters = new ArrayList<>();
        for (XMLResourceParameter parameter : parameters)
        {
            // Parameter instances are kept as they are, and any other parameter is copied into the
            // XML form so JAXB can marshal it.
            this.parameters.add(parameter instanceof Parameter ? (Parameter) parameter : new Parameter(parameter));
        }
        // Keeps the given content for content() to return; if this leaves the field null,
        // content() builds it later from source or script.
        this.content = Content.content(content);
    }

    /**
     * Used by JAXB, which sets the fields straight from the XML; fields whose elements are absent
     * stay null, which the accessors allow for.
     */
    Handler()
    {
    }

    @Override
    public String method()
    {
        // Methods are compared upper-cased, so "get" gives GET; an absent or empty attribute gives
        // null.
        return NullOrEmpty.nullOrEmpty(method) ? null : method.toUpperCase(Locale.ROOT);
    }

    @Override
    public String type()
    {
        return type;
    }

    @Override
    public int pageSize()
    {
        return pageSize == null ? -1 : pageSize;
    }

    /**
     * @throws IllegalArgumentException if the {@code pagination} attribute names no strategy
     */
    @Override
    public PaginationStrategy pagination()
    {
        // An absent attribute means no strategy is set, so the generator's own strategy applies.
        if (NullOrEmpty.nullOrEmpty(pagination))
        {
            return null;
        }
        // For example, " item-offset " becomes ITEM_OFFSET; "none" maps to NOT_PAGINATED, and any
        // other unknown name makes valueOf throw.
        String name = pagination.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return "NONE".equals(name) ? PaginationStrategy.NOT_PAGINATED : PaginationStrategy.valueOf(name);
    }

    @Override
    public Iterable<String> acceptable()
    {
        return NullOrEmpty.nullOrEmpty(mimesAllowed) ? null : Arrays.asList(Text.commaDelimited(mimesAllowed));
    }

    @Override
    public synchronized XMLResourceHandlerContent content()
    {
        // Synchronized so that concurrent first calls build the content only once and all callers
        // see the same instance.
        if (content == null)
        {
            Element scriptElement = scriptElement();
            // If both a source and a script element are present, the source text wins; if neither
            // is, the content is empty text.
            if (source == null && scriptElement != null)
            {
                content = new Content.Builder().xml(scriptElement).build();
            }
            else
            {
                content = new Content.Builder().text(source == null ? "" : source).build();
            }
        }
        return content;
    }

    @Override
    public Iterable<? extends XMLResourceParameter> parameters()
    {
        // Null when the XML has no parameter elements.
        return parameters == null ? Collections.<XMLResourceParameter>emptyList() : parameters;
    }

    @Override
    public String toString()
    {
        return "Handler [method=" + method + ", type=" + type + ", pageSize=" + pageSize + ", parameters="
            + parameters + "]";
    }

    private Element scriptElement()
    {
        if (script != null)
        {
            for (Element element : script)
            {
                // Matches by local name for namespace-aware DOM nodes or by node name otherwise;
                // the first match wins and other stray elements are ignored.
                if ("script".equals(element.getLocalName()) || "script".equals(element.getNodeName()))
                {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * The source, made from the {@code source} or {@code script} element when first asked for.
     */
    @XmlTransient
    private XMLResourceHandlerContent content;

    @XmlAttribute
    private String method;

    @XmlAttribute(name = "mimes-allowed")
    private String mimesAllowed;

    @XmlAttribute(name = "items-per-page")
    private Integer pageSize;

    @XmlAttribute
    private String pagination;

    @XmlElement(name = "source", namespace = Module._NS)
    private String source;

    /**
     * Collects every child element that no other field maps, so the list can hold more than the
     * script element.
     */
    @XmlAnyElement
    private List<Element> script;

    @XmlElement(name = "parameter", namespace = Module._NS)
    private List<Parameter> parameters;

    @XmlAttribute(name = "source-type")
    private String type;
}
