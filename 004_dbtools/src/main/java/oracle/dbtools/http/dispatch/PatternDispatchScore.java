package oracle.dbtools.http.dispatch;

import java.util.Objects;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * A score for a request matched by a named route pattern. Of two scores otherwise equal, the one
 * with the more specific pattern wins.
 */
public class PatternDispatchScore extends PriorityDispatchScore implements HasRoutePattern
{
    public PatternDispatchScore(DispatchableResourceType type, int priority, String name, RoutePattern pattern)
    {
        super(type, priority);
        this.name = name;
        this.pattern = pattern;
    }

    @Override
    public int compareTo(DispatchScore other)
    {
        int diff = super.compareTo(other);
        // Only breaks ties left by type and priority, and only when both scores have a pattern;
        // otherwise the scores stay tied.
        if (diff == 0 && other instanceof HasRoutePattern && pattern != null)
        {
            RoutePattern theirs = ((HasRoutePattern) other).pattern();
            if (theirs != null)
            {
                // Route patterns sort the more specific pattern first; here more specific is greater.
                diff = theirs.compareTo(pattern);
            }
        }
        return diff;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
        {
            return false;
        }
        PatternDispatchScore other = (PatternDispatchScore) obj;
        return Objects.equals(name, other.name) && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode()
    {
        // The name is left out of the hash; this stays consistent because equals compares the
        // pattern as well as the name.
        return 31 * super.hashCode() + Objects.hashCode(pattern);
    }

    /**
     * The name of the path template, or null.
     */
    public String name()
    {
        return name;
    }

    @Override
    public RoutePattern pattern()
    {
        return pattern;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [type=" + type() + ", priority=" + priority() + ", name=" + name + ", pattern=" + pattern + "]";
    }

    private final String name;
    private final RoutePattern pattern;
}
