/*
 * Routes JSON parse events to a per-property DataValue handler. When no child is active and the
 * current scope token is a property name that the data type map knows, accept builds a child
 * handler for that DataType from the shared builder. It then forwards every event to that child
 * until the child reports PRODUCED. The produced value is kept as the result and the child is
 * dropped, so the next known property starts a fresh one. The builder picks between nesting under
 * an outer scope provider and a top-level handler that may allow fragments.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalScopeProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * JSON to DBMS event handler. This is the top level event handler that
 * provides the graph of DataValue objects from the JSON request.
 */
public class JSONDBUnmarshalEventHandlerImpl extends JSONAbstractUnmarshalScopeProvider implements JSONDBUnmarshalEventHandler {

    /**
     * Active child handler, or null between property values; accept sets it and clears it once the
     * child produces.
     */
    private JSONDataValueUnmarshalEventHandler handler;
    /**
     * Shared by every child; only its datatype is changed before each build.
     */
    private final JSONDataValueUnmarshalEventHandler.Builder handlerBuilder;
    private final Map<String,DataType> dataTypeMap;
    /**
     * Last value produced by a child; each completed property overwrites it, so getResult returns
     * only the most recent one.
     */
    private Object result;

    /**
     * Create instance
     */
    private JSONDBUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, Map<String,DataType> dataTypeMap) {
        super(scopeProvider);
        // Children get this handler as their scope provider.
        this.handlerBuilder = JSONDataValueUnmarshalEventHandlerImpl.builder().scopeProvider(this);
        this.handler = null;
        this.dataTypeMap = dataTypeMap;
        this.result = null;
    }

    /**
     * Create instance
     */
    private JSONDBUnmarshalEventHandlerImpl(boolean allowFragment, Map<String,DataType> dataTypeMap) {
        // With no outer scope provider, the fragment setting is handed to the children instead.
        super(null);
        this.handlerBuilder = JSONDataValueUnmarshalEventHandlerImpl.builder().allowFragment(allowFragment);
        this.handler = null;
        this.dataTypeMap = dataTypeMap;
        this.result = null;
    }

    /**
     * Determine if the marshaller accepts the parameter.
     * @param name  The parameter name
     * @return      true if the marshaller accepts the parameter.
     */
    @Override
    public boolean acceptsParameter(String name) {
        // A name is accepted only when the map is non-null and maps it to a non-null DataType; a
        // null map accepts nothing.
        return dataTypeMap != null ? (dataTypeMap.get(name) != null) : false;
    }

    /**
     * JSONUnmarshalEventHandler
     */
    @Override
    public JSONUnmarshalEventHandler.Acceptance accept(JSONToken event) {
        Acceptance acceptance = Acceptance.REJECTED;
        // Example: with only "id" in the map, the value event after property "id" starts a child,
        // while an event under "name" leaves handler null and is REJECTED.
        if ((handler == null) && (getScopeTokenType() == JSONToken.Type.PROPERTY_NAME)) {
            DataType datatype = dataTypeMap.get(getScopeToken().propertyName());
            if (datatype != null) {
                handlerBuilder.datatype(datatype);
                handler = handlerBuilder.build();
            }
        }
        if (handler != null) {
            acceptance = handler.accept(event);
            // PRODUCED means the child finished its value; clearing handler lets the next known
            // property begin its own child.
            if (acceptance == Acceptance.PRODUCED) {
                result = handler.getResult();
                handler = null;
            }
        }
        return acceptance;
    }

    /**
     * JSONDBUnmarshalEventHandler
     */
    @Override
    public Object getResult() {
        return result;
    }

    /**
     * get builder
     * @return  The builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * JSONDBUnmarshalEventHandlerImpl builder
     */
    public static class Builder implements JSONDBUnmarshalEventHandler.Builder {

        private boolean allowFragment;
        private JSONUnmarshalScopeProvider scopeProvider;
        private Map<String,DataType> dataTypeMap;

        /**
         * Create builder
         */
        Builder() {
            this.allowFragment = false;
            this.scopeProvider = null;
            this.dataTypeMap = null;
        }

        /**
         * build JSONDBUnmarshalEventHandler
         */
        @Override
        public JSONDBUnmarshalEventHandler build() {
            // A scope provider takes precedence; only without one is the top-level, allowFragment
            // form built.
            if (this.scopeProvider != null) {
                return new JSONDBUnmarshalEventHandlerImpl(this.scopeProvider, this.dataTypeMap);
            }
            return new JSONDBUnmarshalEventHandlerImpl(this.allowFragment, this.dataTypeMap);
        }

        /**
         * set scope provider
         */
        @Override
        public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
            this.scopeProvider = scopeProvider;
            // scopeProvider and allowFragment exclude each other: setting one resets the other, so
            // the last call wins.
            this.allowFragment = false;
            return this;
        }

        /**
         * set allow fragment
         */
        @Override
        public Builder allowFragment(boolean allowFragment) {
            this.allowFragment = allowFragment;
            this.scopeProvider = null;
            return this;
        }

        /**
         * set datatype map
         */
        @Override
        public Builder dataTypeMap(Map<String,DataType> dataTypeMap) {
            this.dataTypeMap = dataTypeMap;
            return this;
        }
    }
}
