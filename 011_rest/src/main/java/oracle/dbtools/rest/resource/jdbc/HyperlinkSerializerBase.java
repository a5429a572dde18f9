package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.rest.resource.HyperlinkSerializer;

/**
 * Serializes a {@link HyperlinkSet}, calling to subclasses for implementations of definitions within the hyperlink.
 */
public abstract class HyperlinkSerializerBase 
    implements HyperlinkSerializer {
    
    public HyperlinkSerializerBase(UriRequest uri) {
        this.uri = uri;
    }
    
    protected abstract void write(String name, boolean value);
    protected abstract void write(String name, CharSequence value);
    
    protected void startSet(HyperlinkSet links) {}
    protected void endSet(HyperlinkSet links) {}
    
    protected void startLink(Hyperlink link) {}
    protected void endLink(Hyperlink link) {}
    
    
    /**
     * An empty set writes nothing at all, not even startSet and endSet, so subclasses never emit
     * an empty container.
     */
    @Override
    public final HyperlinkSerializer write(HyperlinkSet links) {
        if (links.size() > 0) {
            startSet(links);
            for (Hyperlink link : links.values()) {
                write(link);
            }
            endSet(links);
        }
        return this;
    }
    
    /**
     * Every attribute is passed to the abstract writers in this fixed order, whatever its value.
     */
    protected void write(Hyperlink link) {
        startLink(link);
        write("rel",        link.rel());
        String href = resolve(link);
        write("href",       href);
        write("templated",  link.templated());
        write("mediaType",  link.mediaType());
        write("method",     link.method());
        write("profile",    link.profile());
        endLink(link);
    }
    
    /**
     * With no request, the href is returned unresolved. With a request, it is resolved against it,
     * and templated links also get their braces restored.
     */
    private String resolve(Hyperlink link) {
        if ( uri == null ) {
            return link.href();
        }
        String href = link.href();
        String resolved = uri.resolveLocation(href);
        if ( link.templated() ) {
            // fixup embedded query params
            String asTemplate = fixupTemplateParams(resolved);
            return asTemplate;
        }
        return resolved;
    }
    
    /**
     * For templated links, restore the '{' and '}' chars that play a special
     * role in the template itself.
     * <p>
     * Replaces the escaped forms %7B and %7D produced by
     * {@link UriRequest#resolveLocation(String)} with '{' and '}'.
     * @param maybeEscaped the templated hyperlink href
     * @return the href with '{' and '}' restored
     */
    private String fixupTemplateParams(String maybeEscaped) {
        // Both case forms are not handled: only the upper-case escapes "%7B" and "%7D" are
        // replaced.
        String fixed = maybeEscaped.replace("%7B", "{").replace("%7D", "}");
        return fixed;
    }

    private final UriRequest uri;
}
