/*
 * A chosen route: the match's path parameters plus the pattern, its declaration index and its
 * target.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

public interface MatchedTarget<T> extends RoutePatternMatch
{
    @Override
    public MultiMap<String, String> parameters();

    @Override
    public MultiMap<String, String> parameters(boolean decode);

    public RoutePattern pattern();

    public int index();

    public T target();
}
