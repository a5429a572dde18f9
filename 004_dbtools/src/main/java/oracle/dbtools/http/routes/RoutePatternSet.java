/*
 * Lookup from route patterns to targets that can also pick the target whose pattern matches a
 * request or path, with a builder adding single routes, parsed strings or another set's entries.
 */
package oracle.dbtools.http.routes;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.KeyedLookup;

public interface RoutePatternSet<T> extends KeyedLookup<RoutePattern, T>
{
    public MatchedTarget<T> choose(HttpServletRequest request);

    public MatchedTarget<T> choose(String path);

    public RoutePatternSet.Builder<T> modify();

    public interface Builder<T>
    {
        public RoutePatternSet<T> build();

        public Builder<T> add(RoutePattern route, T target);

        public Builder<T> add(RoutePatternSet<T> existing);

        public Builder<T> add(String pattern, T target);
    }
}
