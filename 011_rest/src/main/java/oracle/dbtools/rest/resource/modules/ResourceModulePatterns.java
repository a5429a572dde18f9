package oracle.dbtools.rest.resource.modules;

import javax.inject.Inject;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the route pattern of a module template from the module's base path and the template's
 * URI pattern, for example {@code hr/} and {@code emp/:id} give {@code /hr/emp/:id}.
 */
@Provides
public class ResourceModulePatterns
{
    @Inject
    public ResourceModulePatterns(RoutePatterns routes)
    {
        this.routes = routes;
    }

    /**
     * @param basePath the module's base path (may be null or empty)
     * @param pattern the template's URI pattern (may be null or empty; {@code .} is the module root)
     * @return the route pattern matching the template's requests
     */
    public RoutePattern servicePattern(String basePath, String pattern)
    {
        return routes.routePattern(path(basePath, pattern));
    }

    /**
     * @param basePath the module's base path (may be null or empty)
     * @param pattern the template's URI template
     * @param priority the priority of the template among templates matching the same request
     * @return the URI template pattern matching the template's requests
     */
    @SuppressWarnings("deprecation")
    public RoutePattern servicePattern(String basePath, String pattern, int priority)
    {
        return routes.uriTemplate(path(basePath, pattern), priority);
    }

    /**
     * Joins a base path and a pattern into an absolute path with exactly one slash between them.
     */
    static String path(String basePath, String pattern)
    {
        // Starting with "/" keeps the result absolute even when both parts are missing: path(null,
        // null) gives "/".
        StringBuilder path = new StringBuilder("/");
        String base = trimSlashes(basePath);
        // An empty or all-slash base adds nothing, so the result never starts with "//".
        if (!base.isEmpty())
        {
            path.append(base).append('/');
        }
        // A pattern of "." stands for the module root, as in the module catalogs.
        if (pattern != null && !".".equals(pattern))
        {
            // Only leading slashes of the pattern are dropped and trailing ones are kept: base
            // "/hr/" with pattern "/emp/" gives "/hr/emp/".
            int start = 0;
            while (start < pattern.length() && pattern.charAt(start) == '/')
            {
                start++;
            }
            path.append(pattern, start, pattern.length());
        }
        return path.toString();
    }

    private static String trimSlashes(String text)
    {
        if (text == null)
        {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == '/')
        {
            start++;
        }
        // Stopping at start keeps the two loops from crossing, so "///" trims to "".
        while (end > start && text.charAt(end - 1) == '/')
        {
            end--;
        }
        return text.substring(start, end);
    }

    private final RoutePatterns routes;
}
