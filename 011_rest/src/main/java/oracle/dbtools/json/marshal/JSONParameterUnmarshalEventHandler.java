package oracle.dbtools.json.marshal;

/**
 * An event handler that builds the values of some of the properties of a JSON request body, for
 * example the parameters that need a database type.
 */
public interface JSONParameterUnmarshalEventHandler extends JSONUnmarshalEventHandler
{
    /**
     * @param name a property name of the body
     * @return true if this handler builds the value of that property
     */
    boolean acceptsParameter(String name);

    /**
     * Builds a {@link JSONParameterUnmarshalEventHandler}.
     */
    interface Builder extends JSONUnmarshalEventHandler.Builder
    {
        /**
         * These narrowed overrides let chained calls keep this builder type, so build() returns a
         * parameter handler without a cast.
         */
        @Override
        JSONParameterUnmarshalEventHandler build();

        @Override
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        @Override
        Builder allowFragment(boolean allowFragment);
    }
}
