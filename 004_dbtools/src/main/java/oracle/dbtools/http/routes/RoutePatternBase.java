package oracle.dbtools.http.routes;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Base of route patterns. Each pattern has a canonical form in which every parameter or glob is one
 * symbol; patterns are equal when their canonical forms are, and are ordered so that more specific
 * patterns come first: literal text before parameters, parameters before optional and eager ones,
 * and those before globs.
 */
public abstract class RoutePatternBase implements RoutePattern
{
    protected RoutePatternBase(char[] canonical)
    {
        // Cloned so a caller changing its array afterwards cannot change this pattern's order,
        // equality or hash.
        this.canonical = canonical.clone();
    }

    /**
     * Orders by canonical form, descending, so the more specific pattern sorts first.
     */
    @Override
    public int compareTo(RoutePattern other)
    {
        if (other instanceof RoutePatternBase)
        {
            char[] theirs = ((RoutePatternBase) other).canonical;
            int length = Math.min(canonical.length, theirs.length);
            for (int i = 0; i < length; ++i)
            {
                if (canonical[i] != theirs[i])
                {
                    // Their char minus ours reverses the natural order. For "ab" against "ac" this
                    // gives 'c' - 'b' = 1, so "ab" sorts after "ac".
                    return theirs[i] - canonical[i];
                }
            }
            // When one form is a prefix of the other, the longer sorts first. For "ab" against
            // "abc" this gives 1, so "abc" comes first.
            return theirs.length - canonical.length;
        }
        // Other implementations are compared by their text, also descending.
        return other.toString().compareTo(toString());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof RoutePatternBase))
        {
            return false;
        }
        return Arrays.equals(canonical, ((RoutePatternBase) obj).canonical);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(canonical);
    }

    /**
     * Matches the raw path information of the request, below its context path, and its query
     * parameters.
     */
    @Override
    public RoutePatternMatch matches(HttpServletRequest request)
    {
        UriRequest uri = UriRequest.uriRequest(request);
        String rawPath = uri.getRawPathInfo();
        // A request with no path info is matched as the root "/".
        if (rawPath == null || rawPath.isEmpty())
        {
            rawPath = "/";
        }
        return matches(rawPath, uri.getQueryParameters());
    }

    /**
     * Matches a raw path, optionally followed by a query string.
     */
    @Override
    public RoutePatternMatch matches(String path)
    {
        String rawPath = path;
        String query = null;
        // Only the first '?' splits; any later '?' stays in the query.
        int question = path.indexOf('?');
        if (question != -1)
        {
            rawPath = path.substring(0, question);
            query = path.substring(question + 1);
        }
        // The abstract matches requires a leading '/', so "emp/7" is matched as "/emp/7".
        if (!rawPath.startsWith("/"))
        {
            rawPath = '/' + rawPath;
        }
        return matches(rawPath, UriRequest.parseQuery(query));
    }

    /**
     * Matches a raw path starting with '/'; null when it does not match.
     */
    protected abstract RoutePatternMatch matches(String rawPath, MultiMap<String, String> queryParameters);

    private final char[] canonical;
}
