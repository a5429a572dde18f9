package oracle.dbtools.http.routes;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * URI template implementation of URL pattern.
 */
@Deprecated
public class URITemplatePattern extends RoutePatternBase {
    /**
     * Always built from a pattern that starts with '/', and always with priority 0; the caller's
     * priority only reaches the base class through canonicalExpansion.
     */
    private final URITemplateImpl template;

    /**
     * The base class gets the pattern without its leading '/', and the template gets it with one.
     * So "a/{b}" and "/a/{b}" with the same priority produce identical patterns.
     */
    URITemplatePattern(String pattern, int priority) {
        // the pattern base is initialized from a canonical expansion of the template
        // that carries the clamped priority.
        super(canonicalExpansion(pattern, priority));

        // workaround common pattern of defining top level
        // routes using a leading '/'.
        if (!pattern.startsWith("/")) {
            // Prefixing '/' lets patterns written without a leading slash still match request
            // paths.
            pattern = '/' + pattern;
        }
        template = new URITemplateImpl(pattern, 0);
    }

    @Override
    @Deprecated
    public RoutePattern.Builder modify() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<PathToken> tokens() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return template.toString();
    }

    @Override
    protected RoutePatternMatch matches(String rawPath, MultiMap<String, String> queryParameters) {
        // Note that matching only considers the path, query-string and its parameters.
        // The URI template pattern implementation doesn't process the remaining components
        // of the URI.
        final ImmutableMultiMap.Builder<String, String> unreservedQueryParameters = Immutables.multiMaps().builder();
        unreservedQueryParameters.add(queryParameters);
        // Removed before matching, so these three parameters never cause a mismatch and never
        // appear in the decoded parameters.
        unreservedQueryParameters.remove("offset");
        unreservedQueryParameters.remove("limit");
        unreservedQueryParameters.remove("q");
        final String pathAndQueryString = pathAndQueryString(rawPath, unreservedQueryParameters.build());

        // Returns null when the template does not match.
        if (template.matches(pathAndQueryString)) {
            return new URITemplateMatch(template, pathAndQueryString);
        } else {
            return null;
        }
    }

    /**
     * Builds the path and query-string from the raw path and the query parameters,
     * in the order the parameters are iterated. Parameters with a null or empty
     * value are written without '='.
     *
     * @param rawPath
     *            the raw request path
     * @param rawQueryParameters
     *            the query parameters to append
     * @return the path followed by the query-string, if any
     */
    private String pathAndQueryString(String rawPath, MultiMap<String, String> rawQueryParameters) {
        final StringBuilder b = new StringBuilder();

        b.append(rawPath);

        final Iterator<Map.Entry<String, String>> values = rawQueryParameters.entries().iterator();
        // A '?' is written only if at least one parameter survived the removals; with none left,
        // the result is the raw path alone.
        if (values.hasNext()) {
            b.append('?');
        }

        while (values.hasNext()) {
            final Map.Entry<String, String> field = values.next();

            final String key = field.getKey();
            final String val = field.getValue();

            b.append(key);
            // A key with a null or empty value is written bare. For example, a=1 plus an empty b
            // gives "/x?a=1&b".
            if (!NullOrEmpty.nullOrEmpty(val)) {
                b.append('=');
                b.append(val);
            }

            // Writes the separator only between entries, so there is never a trailing '&'.
            if (values.hasNext()) {
                b.append('&');
            }
        }

        return b.toString();
    }

    // Builds " ,<priority>, <template>" where the priority is clamped to 0..9 and
    // every template parameter is expanded as "!".
    private static char[] canonicalExpansion(String pattern, int priority) {
        StringBuilder b = new StringBuilder(pattern.length() + 10);

        // drop a single leading '/'
        // "/" => ""
        // "//" => "/"
        // "///" => "//"
        if (pattern.startsWith("/")) {
            pattern = pattern.substring(1);
        }

        // append low order priority value for match precedence
        b.append(" ,");
        // Clamps the priority to one digit: 12 becomes 9 and -3 becomes 0.
        if (priority > 9) {
            priority = 9;
        }
        if (priority < 0) {
            priority = 0;
        }
        b.append(priority);

        b.append(", ");

        // append processed/canonical pattern
        Template t = new Template(pattern);

        ImmutableMap.Builder<String, String> params = Immutables.maps().builder();

        // every parameter needs a value for the template to be encoded
        for (String param : t.parameters()) {
            params.add(param, "!");
        }
        b.append(t.encode(params.build()));
        return b.toString().toCharArray();
    }

    private static class URITemplateMatch extends RoutePatternMatchImpl {

        URITemplateMatch(URITemplateImpl template, String pathAndQueryString) {
            super(rawParameters(template, pathAndQueryString));

        }

        private static MultiMap<String, String> rawParameters(URITemplateImpl template, String pathAndQueryString) {
            final Map<String, String> decoded = template.decode(false, pathAndQueryString);
            // An empty decode yields the shared empty multimap rather than a new builder.
            if (decoded.isEmpty()) {
                return Immutables.multiMaps().empty();
            }

            final ImmutableMultiMap.Builder<String, String> rawParameters = Immutables.multiMaps().builder();
            for (Map.Entry<String, String> entry : decoded.entrySet()) {
                rawParameters.add(entry.getKey(), entry.getValue());
            }

            return rawParameters.build();
        }
    }
}
