package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * JSON to DataValue Event Handler
 */
public interface JSONDataValueUnmarshalEventHandler extends JSONUnmarshalEventHandler {

    /**
     * JSONDataValueUnmarshalEventHandler builder
     */
    interface Builder extends JSONUnmarshalEventHandler.Builder {

        /**
         * build handler
         * @return  The handler
         */
        @Override
        JSONDataValueUnmarshalEventHandler build();

        /**
         * set scope provider
         * @param scopeProvider The scope provider
         * @return              The builder
         */
        @Override
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        /**
         * set allow fragment
         * @param allowFragment The allow fragment
         * @return              The builder
         */
        @Override
        Builder allowFragment(boolean allowFragment);

        /**
         * set datatype
         * @param datatype  The datatype
         * @return          The builder
         */
        Builder datatype(DataType datatype);
    }
}
