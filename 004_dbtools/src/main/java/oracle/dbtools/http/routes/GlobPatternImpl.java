/*
 * Glob route pattern over path tokens; an empty token sequence is rejected, and modify() starts a
 * new builder preloaded with this pattern's tokens.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.common.util.NullOrEmpty;

@SuppressWarnings("deprecation")
class GlobPatternImpl extends PathTokenPattern implements GlobPattern
{
    GlobPatternImpl(Iterable<PathToken> tokens)
    {
        super(tokens);

        if (NullOrEmpty.nullOrEmpty(tokens))
        {
            throw new IllegalStateException("Empty glob pattern is not allowed");
        }
    }

    @Override
    public RoutePattern.Builder modify()
    {
        return new RoutePatternBuilder(tokens());
    }
}
