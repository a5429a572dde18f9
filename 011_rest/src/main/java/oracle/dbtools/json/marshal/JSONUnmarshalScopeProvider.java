package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Tells nested event handlers where in the document they are: the event that opened the current
 * scope, for example the property name whose value is being read.
 */
public interface JSONUnmarshalScopeProvider
{
    /**
     * @return the event that opened the current scope, or null at the top of the document
     */
    JSONToken getScopeToken();

    /**
     * @return the type of {@link #getScopeToken()}, or null at the top of the document
     */
    JSONToken.Type getScopeTokenType();
}
