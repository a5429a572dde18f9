/*
 * JAXB-mapped description of a REST module: name, URI prefix, parsing schema, pre-hook, published
 * flag, page size, allowed origins and a list of templates, read from module XML in the
 * resource-template namespace. Modules are made either by JAXB through the no-argument constructor
 * or by Builder, which collects fields and templates and hands them to the full constructor.
 * Allowed origins are stored as one comma-joined attribute string and split again when read.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;

@XmlRootElement(name="module", namespace=Module._NS)
@XmlAccessorType(XmlAccessType.FIELD)
/* package */  class Module implements XMLResourceModule {

    /**
     * Mutable collector for module fields; its equals and hashCode work against any
     * XMLResourceModule using templates, parsing schema, URI prefix, published flag, page size and
     * name.
     */
    static class Builder implements XMLResourceModule.Builder {

        Builder() {
        }

        /**
         * Copies templates, parsing schema, URI prefix, published flag, page size and name from
         * existing; pre-hook stays null and allowed origins stay empty.
         */
        Builder(XMLResourceModule existing) {
        	this();
            for(XMLResourceTemplate template: existing.templates()) {
                add(template);
            }
            parsingSchema = existing.parsingSchema();
            uriPrefix = existing.uriPrefix();
            published = existing.published();
            pageSize = existing.pageSize();
            name = existing.name();
        }

        @Override
        public Builder add(Iterable<? extends XMLResourceTemplate> templates) {
            for(XMLResourceTemplate tmplt : templates) {
            	add(tmplt);
            }
            return this;
        }

        @Override
        public Builder add(XMLResourceTemplate template) {
        	// Template instances are stored as they are; any other XMLResourceTemplate is
        	// converted through new Template(template).
        	if (template instanceof Template) {
                this.templates.add((Template)template);
        	} else {
                this.templates.add(new Template(template));
        	}
            return this;
        }

        @Override
        public XMLResourceModule build() {
            // The builder's own templates list is handed to the module, so templates added to this
            // builder afterwards also appear in that module. pageSize is 0 here unless set, not
            // the -1 that a JAXB-read module starts with.
            return new Module(this.name, this.uriPrefix, this.parsingSchema, this.preHook, this.published, this.pageSize, this.originsAllowed, this.templates);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof XMLResourceModule))
                return false;
            XMLResourceModule other = (XMLResourceModule) obj;
            if (!_equals(this.templates, other.templates()))
                return false;
            if (!_equals(this.parsingSchema, other.parsingSchema()))
                return false;
            if (!_equals(this.uriPrefix, other.uriPrefix()))
                return false;
            if (!_equals(this.published, other.published()))
                return false;
            if (!_equals(this.pageSize, other.pageSize()))
            	return false;
            if (!_equals(this.name, other.name()))
            	return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = Module._hashCode(
            	this.templates,
            	this.parsingSchema,
                this.uriPrefix,
                this.published,
                this.pageSize,
                this.name
            );
            return result;
        }

        @Override
        public Builder name(String name) {
        	this.name = name;
            return this;
        }

        @Override
        public Builder originsAllowed(String... origins) {
        	Iterables.add(this.originsAllowed, Iterables.iterable(origins));
            return this;
        }

        @Override
        public Builder pageSize(int pageSize) {
        	this.pageSize = pageSize;
            return this;
        }

        @Override
        public Builder parsingSchema(String parsingSchema) {
            this.parsingSchema = parsingSchema;
            return this;
        }

        @Override
        public Builder preHook(String preHook) {
            this.preHook = preHook;
            return this;
        }

        @Override
        public Builder published(boolean published) {
            this.published = published;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("XMLResourceModuleImpl [");
            builder.append("templates=");
            builder.append(templates);
            builder.append("parsingSchema=");
            builder.append(parsingSchema);
            builder.append("uriPrefix=");
            builder.append(uriPrefix);
            builder.append("published=");
            builder.append(published);
            builder.append("pageSize=");
            builder.append(pageSize);
            builder.append("name=");
            builder.append(name);
            builder.append("]");
            return builder.toString();
        }

        @Override
        public Builder uriPrefix(String uriPrefix) {
            this.uriPrefix = uriPrefix;
            return this;
        }

        private String name;
        private final List<String> originsAllowed = new ArrayList<>();
        private int pageSize;
        private String parsingSchema;
        private String preHook;
        private boolean published;
        private final List<Template> templates = new ArrayList<>();
        private String uriPrefix;

    }

    public Module(
    	String name,
        String uriPrefix,
        String parsingSchema,
        String preHook,
        boolean published,
        int pageSize,
        Iterable<String> originsAllowed,
        List<Template> templates
    ) {
        this();
        this.name = name;
        this.uriPrefix = uriPrefix;
        // Joins origins with commas, so "a" and "b" give "a,b"; an empty join is stored as null,
        // so JAXB leaves the origins-allowed attribute out when marshalling.
        final String text = Iterables.join(originsAllowed, ",");
        if (NullOrEmpty.nullOrEmpty(text)) {
        	this.originsAllowed = null;
        } else {
            this.originsAllowed = text;
        }
        this.parsingSchema = parsingSchema;
        this.preHook = preHook;
        this.published = published;
        this.pageSize = pageSize;
        this.templates = templates;
    }

    /**
     * JAXB uses this constructor when unmarshalling; fields keep their initializers, so pageSize
     * stays -1 when the page-size attribute is absent.
     */
    Module() {
        super();
    }

    public String name() {
        return this.name;
    }

    public List<String> originsAllowed() {
        // Splits the stored comma-joined string back into a list; null or empty gives an empty
        // list. Lists from Arrays.asList are fixed-size, so callers cannot add to them.
        return NullOrEmpty.nullOrEmpty(this.originsAllowed) ? Arrays.<String>asList() : Arrays.<String>asList(Text.commaDelimited(this.originsAllowed));
    }

    public int pageSize() {
        return this.pageSize;
    }

    public String parsingSchema() {
        return this.parsingSchema;
    }

    public String preHook() {
        return this.preHook;
    }

    public boolean published() {
        return this.published;
    }

    public Iterable<? extends XMLResourceTemplate> templates() {
        // A module unmarshalled without template elements has a null list; an empty list is
        // returned instead, so callers can always iterate.
        return (this.templates == null) ? Collections.<XMLResourceTemplate>emptyList() : this.templates;
    }

    public String uriPrefix() {
        return this.uriPrefix;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean _equals(Object obj1, Object obj2) {
        if (null == obj1) {
            return (null == obj2);
        }
        return obj1.equals(obj2);
    }

    private static int _hashCode(Object... values) {
        // Combines the values in argument order, as Arrays.hashCode does for an array.
        return Arrays.hashCode(values);
    }

    @XmlAttribute
    private String name;

    @XmlAttribute(name="origins-allowed")
    private String originsAllowed;

    /**
     * -1 is the page size when the attribute is absent from the XML.
     */
    @XmlAttribute(name="page-size")
    private int pageSize = -1;

    @XmlAttribute(name="parsing-schema")
    private String parsingSchema;

    @XmlAttribute(name="pre-hook")
    private String preHook;

    @XmlAttribute
    private boolean published;

    /**
     * Each template element in the module namespace becomes one Template.
     */
    @XmlElement(name="template", namespace=_NS)
    private List<Template> templates;

    @XmlAttribute(name="uri-prefix")
    private String uriPrefix;

    /**
     * Namespace shared by the module and template elements and by the empty script document in
     * Content.
     */
    static final String _NS = "http://xmlns.oracle.com/apex/resource-template";
}
