/*
 * Route pattern containing named parameters; the constructor walks the tokens once to gather
 * parameter names into an immutable set, which parameters() then returns.
 */
package oracle.dbtools.http.routes;

import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;

class NamedPatternImpl extends PathTokenPattern implements NamedPattern
{
    NamedPatternImpl(Iterable<PathToken> tokens)
    {
        super(tokens);

        ImmutableSet.Builder<String> parameters = Immutables.sets().builder();
        for (PathToken token : tokens)
        {
            // Only single PARAMETER tokens add a name here; names inside COMPOUND_PARAMETER tokens
            // are not collected.
            if ( token.type().equals(PathToken.Type.PARAMETER) )
            {
                parameters.add(token.name());
            }
        }

        this.parameters = parameters.build();
    }

    @Override
    public RoutePatternBuilder modify()
    {
        // Works like the seeding constructor: every token is re-added through add() and so
        // re-validated in order.
        RoutePatternBuilder modified = new RoutePatternBuilder();
        modified.add(tokens());
        return modified;
    }

    @Override
    public Set<String> parameters()
    {
        return parameters;
    }

    private final Set<String> parameters;
}
