/*
 * Route pattern the builder produces when its tokens hold no glob or parameter; modify() reloads
 * those tokens into a new builder.
 */
package oracle.dbtools.http.routes;

@SuppressWarnings("deprecation")
class LiteralPatternImpl extends PathTokenPattern implements RoutePattern
{
    LiteralPatternImpl(Iterable<PathToken> tokens)
    {
        super(tokens);
    }

    @Override
    public RoutePattern.Builder modify()
    {
        return new RoutePatternBuilder( tokens() );
    }
}
