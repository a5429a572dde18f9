package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Builds database values for the properties of a JSON request body whose parameters have a
 * database type.
 */
public interface JSONDBUnmarshalEventHandler extends JSONParameterUnmarshalEventHandler
{
    /**
     * Builds a {@link JSONDBUnmarshalEventHandler}.
     */
    interface Builder extends JSONParameterUnmarshalEventHandler.Builder
    {
        /**
         * These overrides narrow the return type to this Builder. Chained calls such as
         * scopeProvider(...).dataTypeMap(...) therefore keep compiling.
         */
        @Override
        JSONDBUnmarshalEventHandler build();

        @Override
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        /**
         * Passed through to the base builder; only the return type differs.
         */
        @Override
        Builder allowFragment(boolean allowFragment);

        /**
         * @param dataTypeMap the database type of each property handled, by property name
         */
        Builder dataTypeMap(Map<String, DataType> dataTypeMap);
    }
}
