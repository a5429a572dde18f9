package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Base of the event handlers that are nested in another one and see its scope.
 */
public abstract class JSONAbstractUnmarshalScopeProvider implements JSONUnmarshalScopeProvider
{
    /**
     * @param scopeProvider the enclosing handler, or null for a handler at the top of a document
     */
    protected JSONAbstractUnmarshalScopeProvider(JSONUnmarshalScopeProvider scopeProvider)
    {
        this.scopeProvider = scopeProvider;
    }

    @Override
    public JSONToken getScopeToken()
    {
        // A top-level handler has no scope. A nested one reports the scope of the handler that
        // encloses it.
        return scopeProvider == null ? null : scopeProvider.getScopeToken();
    }

    @Override
    public JSONToken.Type getScopeTokenType()
    {
        // This goes through getScopeToken, so a subclass that overrides it also changes the type
        // reported here.
        JSONToken token = getScopeToken();
        return token == null ? null : token.type();
    }

    private final JSONUnmarshalScopeProvider scopeProvider;
}
