/*
 * Holds routes in a tree map keyed by pattern, so iteration follows RoutePattern.compareTo.
 * choose() walks that order and returns the first pattern that matches, wrapped with its
 * declaration index and target, or null when none does; precedence therefore comes from the
 * comparison, while the index only records insertion order. The nested builder fills the map,
 * numbering each new pattern, and the set it builds also serves lookups, equality and an immutable
 * entry view.
 */
package oracle.dbtools.http.routes;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A mapping from request pattern to execution target.
 */
class RoutePatternSetImpl<T> implements RoutePatternSet<T>
{
    private RoutePatternSetImpl(NavigableMap<RoutePattern, RoutePatternMappingImpl<T>> routes)
    {
        this.routes = routes;
    }

    @Override
    public MatchedTarget<T> choose(HttpServletRequest request)
    {
        for (RoutePatternMappingImpl<T> mapping : routes.values())
        {
            RoutePattern pattern = mapping.pattern;
            // Stops at the first non-null match; patterns later in comparison order are not tried.
            RoutePatternMatch match = pattern.matches(request);
            if (match != null)
            {
                return new MatchedTargetImpl<T>(match, pattern, mapping.declarationOrder, mapping.target);
            }
        }

        return null;
    }

    @Override
    public MatchedTarget<T> choose(String path)
    {
        for (RoutePatternMappingImpl<T> mapping : routes.values())
        {
            RoutePattern pattern = mapping.pattern;
            // Same walk as the request version, but matching a bare path string.
            RoutePatternMatch match = pattern.matches(path);
            if (match != null)
            {
                return new MatchedTargetImpl<T>(match, pattern, mapping.declarationOrder, mapping.target);
            }
        }

        return null;
    }

	public boolean containsKey(Object key) {
		// The tree map finds keys through compareTo, so any pattern that compares equal to a
		// stored one counts as present.
		return routes.containsKey(key);
	}

    @Override
    public Set<Map.Entry<RoutePattern, T>> entrySet()
    {
        // Builds a fresh immutable set of pattern-to-target entries on each call, one per stored
        // mapping.
        return Immutables.sets()
            .set( Iterables.transform(routes.values(), new EntryTransform<T>()) );
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        // Compares the route maps, whose values include declaration order, so the same patterns
        // and targets added in a different order make the sets unequal.
        RoutePatternSetImpl<?> other = (RoutePatternSetImpl<?>) obj;

        if (routes == null)
        {
            if (other.routes != null)
            {
                return false;
            }
        }
        else if (!routes.equals(other.routes))
        {
            return false;
        }

        return true;
    }

	public T get(Object key) {
		// Returns null for an unknown pattern, otherwise the stored mapping's target.
		RoutePatternMappingImpl<T> mapping = routes.get(key);
        if (mapping == null)
        {
            return null;
        }

        return mapping.target;
	}

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((routes == null) ? 0 : routes.hashCode());

        return result;
    }

    public boolean isEmpty()
    {
        return routes.isEmpty();
    }

    public Set<RoutePattern> keySet()
    {
        // Returns the tree's live key view, ordered by compareTo.
        return routes.keySet();
    }

    @Override
    public RoutePatternSetImpl.Builder<T> modify()
    {
        // The new builder re-adds every entry, so declaration indices are renumbered from 0 in the
        // entry set's iteration order.
        return new RoutePatternSetImpl.Builder<T>(this);
    }

    public int size()
    {
        return routes.size();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("RoutePatternSetImpl [routes=");
        builder.append(routes);
        builder.append("]");
        return builder.toString();
    }

    // --------------------------------------------------------------------
    //   Helper class implementations
    // --------------------------------------------------------------------

    static class Builder<T> implements RoutePatternSet.Builder<T>
    {
        Builder()
        {
        }

        Builder( RoutePatternSet<T> existing )
        {
            this();
            add(existing);
        }

        @Override
        public RoutePatternSetImpl.Builder<T> add(RoutePattern route, T target)
        {
            // The tree map matches routes by compareTo, so already present means an equal
            // comparison. Re-adding a present route with an equal target changes nothing; a
            // different target throws DuplicateRoutePatternException, and a null target throws
            // NullPointerException when the route is present.
            RoutePatternMappingImpl<T> existing = routes.get(route);
            if ( routes.containsKey(route) && !target.equals(existing.target) )
            {
                throw new DuplicateRoutePatternException(existing.target, route);
            }

            // Only a new route takes an index: adding a to X, a to X again, then b to Y gives a
            // index 0 and b index 1.
            if ( !routes.containsKey(route) )
            {
                routes.put(route,
                        new RoutePatternMappingImpl<T>(
                                nextDeclarationOrder, route, target));
                nextDeclarationOrder ++;
            }

            return this;
        }

        @Override
        public RoutePatternSetImpl.Builder<T> add(RoutePatternSet<T> existing)
        {
            // Entries go through add() one by one, so a pattern already here with a different
            // target throws, and new ones take the next indices.
            for (java.util.Map.Entry<RoutePattern, T> mapping : existing.entrySet())
            {
                add(mapping.getKey(), mapping.getValue());
            }

            return this;
        }

        @Override
        public RoutePatternSetImpl.Builder<T> add(String pattern, T target)
        {
            // Parses the string with the shared pattern factory, so parse errors surface here
            // before any duplicate check.
            RoutePattern route = ROUTE_PATTERNS.routePattern(pattern);
            return add(route, target);
        }

        @Override
        public RoutePatternSet<T> build()
        {
           // The set receives this builder's own map, not a copy, so further add() calls on this
           // builder also change the built set.
           return new RoutePatternSetImpl<T>(routes);
        }

        @Override
        public String toString()
        {
            return routes.toString();
        }

        /**
         * Next index to hand out; starts at 0 and advances only when a new route is stored.
         */
        int nextDeclarationOrder = 0;
        private final NavigableMap<RoutePattern, RoutePatternMappingImpl<T>> routes =
            new TreeMap<RoutePattern, RoutePatternMappingImpl<T>>();
    }

  /**
   * Turns each stored mapping into an immutable pattern-to-target entry for entrySet().
   */
  private static class EntryTransform<T> implements Transform<RoutePatternMappingImpl<T>, Map.Entry<RoutePattern, T>>
  {
      @Override
      public Map.Entry<RoutePattern, T> apply(RoutePatternMappingImpl<T> x)
      {
          return Immutables.maps().entry(x.pattern, x.target);
      }
  }

    /**
     * Pairs a pattern match with the chosen route; parameter lookups are forwarded to the match,
     * and index is the route's declaration order.
     */
    private final static class MatchedTargetImpl<T> implements MatchedTarget<T>
    {
        private MatchedTargetImpl(
                RoutePatternMatch match, RoutePattern pattern, int index, T target)
        {
            this.match = match;
            this.pattern = pattern;
            this.index = index;
            this.target = target;
        }

        @Override
        public int index()
        {
            return index;
        }

        @Override
        public MultiMap<String, String> parameters()
        {
            return match.parameters();
        }

        @Override
		public MultiMap<String, String> parameters(boolean decode) {
			return match.parameters(decode);
		}

		@Override
        public RoutePattern pattern()
        {
            return pattern;
        }

        @Override
        public T target()
        {
            return target;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MatchedRequestPattern [index=");

            builder.append(index);
            builder.append(", pattern=");
            builder.append(pattern);
            builder.append(", match=");
            builder.append(match);
            builder.append(", target=");
            builder.append(target);
            builder.append("]");
            return builder.toString();
        }

        private final int index;
        private final RoutePatternMatch match;
        private final RoutePattern pattern;
        private final T target;
    }

    /**
     * Stores one route with its declaration order; its equality and hash include that order along
     * with pattern and target, and set-level equality relies on it.
     */
    private static class RoutePatternMappingImpl<T>
    {
        RoutePatternMappingImpl(int declarationOrder, RoutePattern pattern, T target)
        {
            this.declarationOrder = declarationOrder;
            this.pattern = pattern;
            this.target = target;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            RoutePatternMappingImpl<?> other = (RoutePatternMappingImpl<?>) obj;

            if (declarationOrder != other.declarationOrder)
            {
                return false;
            }
            if (pattern == null)
            {
                if (other.pattern != null)
                {
                    return false;
                }
            }
            else if (!pattern.equals(other.pattern))
            {
                return false;
            }
            if (target == null)
            {
                if (other.target != null)
                {
                    return false;
                }
            }
            else if (!target.equals(other.target))
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + declarationOrder;
            result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
            result = prime * result + ((target == null) ? 0 : target.hashCode());
            return result;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("RoutePatternMappingImpl [declarationOrder=");
            builder.append(declarationOrder);
            builder.append(", pattern=");
            builder.append(pattern);
            builder.append(", target=");
            builder.append(target);
            builder.append("]");
            return builder.toString();
        }

        private final int declarationOrder;
        private final RoutePattern pattern;
        private final T target;
    }

    /**
     * Shared factory used by Builder.add(String, T) to parse pattern text.
     */
    private static RoutePatterns ROUTE_PATTERNS = RoutePatterns.getInstance();
    /**
     * Sorted by RoutePattern.compareTo; each value holds its own key as pattern.
     */
    private final NavigableMap<RoutePattern, RoutePatternMappingImpl<T>> routes;
}
