/*
 * A value key for a handler made of its method and route pattern. Both parts decide equals and
 * hashCode, so keys built separately for the same handler find each other in maps and sets.
 */
package oracle.dbtools.rest.resource.modules;

import java.util.Objects;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * Identifies a handler within a module by its HTTP method and route pattern.
 */
public final class ResourceHandlerKey
{
    public ResourceHandlerKey(String method, RoutePattern pattern)
    {
        // Upper-casing with the root locale makes "get" and "GET" give equal keys with equal hash
        // codes, whatever the default locale. A null method stays null, and two null-method keys
        // with equal patterns are equal.
        this.method = method == null ? null : method.toUpperCase(java.util.Locale.ROOT);
        this.pattern = pattern;
    }

    public String method()
    {
        return method;
    }

    public RoutePattern pattern()
    {
        return pattern;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ResourceHandlerKey))
        {
            return false;
        }
        ResourceHandlerKey other = (ResourceHandlerKey) obj;
        return Objects.equals(method, other.method) && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(method, pattern);
    }

    @Override
    public String toString()
    {
        // For example a GET key prints as "GET " followed by the pattern's string.
        return method + " " + pattern;
    }

    private final String method;
    private final RoutePattern pattern;
}
