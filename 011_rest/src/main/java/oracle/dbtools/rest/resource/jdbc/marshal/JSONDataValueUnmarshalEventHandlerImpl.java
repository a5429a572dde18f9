/*
 * Turns the JSON events for one value into start, body and end calls on a
 * DataValueUnmarshalHandler built for a given DataType. Objects and arrays open a nested data
 * value and push their start token. The matching end token pops it and closes the value. Scalars
 * and nulls open, fill and close a value in one step. Each value is named by a property-name token
 * on top of the stack. Once an event leaves the token stack empty, the assembled DataValue becomes
 * the result and PRODUCED is returned, which is what the enclosing handler waits for.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

/**
 * JSON to DataValue event handler implementation
 */
public class JSONDataValueUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler implements JSONDataValueUnmarshalEventHandler {

    /**
     * Collects the nested start/body/end calls and hands back the assembled value through
     * getDataValue.
     */
    private final DataValueUnmarshalHandler dataValueHandler;

    /**
     * Create handler
     */
    private JSONDataValueUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, DataType datatype) {
        super(scopeProvider);
        this.dataValueHandler = new JSONDataValueUnmarshalHandler(datatype);
    }

    /**
     * Create handler
     */
    private JSONDataValueUnmarshalEventHandlerImpl(boolean allowFragment, DataType datatype) {
        super(allowFragment);
        this.dataValueHandler = new JSONDataValueUnmarshalHandler(datatype);
    }

    /**
     * Returns the incoming acceptance unchanged until the value is complete; the token stack holds
     * both pending property names and open container starts.
     */
    protected JSONUnmarshalEventHandler.Acceptance process(JSONUnmarshalEventHandler.Acceptance acceptance, JSONToken event) {
        boolean isNull = false;
        switch(event.type()) {
        case START_OBJECT:
        case START_ARRAY: {
            String name = null;
            // A property name pushed by the PROPERTY_NAME case is consumed here to name this
            // container; an array element has no name on top and gets null.
            if (peekToken() != null && (peekToken().type() == JSONToken.Type.PROPERTY_NAME)) {
                JSONToken nameToken = popToken();
                name = nameToken.propertyName();
            }

            this.dataValueHandler.startDataValue(name, false);
            // Pushed after the name is popped, so the stack stays non-empty until the matching end
            // and PRODUCED is not reported mid-container.
            pushToken(event);
            break;
        }
        case END_ARRAY:
        case END_OBJECT:
            // An end event with an empty stack closes nothing.
            if (hasToken()) {
                popToken();
                this.dataValueHandler.endDataValue();
            }
            break;
        case PROPERTY_NAME:
            // Only pushed; the following value or container pops it as its name.
            pushToken(event);
            break;
        case NULL_VALUE:
            isNull = true;
            // falls through: a null is written as an empty scalar value
        default:
            String name = null;
            if (peekToken() != null && (peekToken().type() == JSONToken.Type.PROPERTY_NAME)) {
                JSONToken nameToken = popToken();
                name = nameToken.propertyName();
            }

            this.dataValueHandler.startDataValue(name, isNull);
            // A null gets no body, only a start flagged as null and an end.
            if (!isNull) {
                this.dataValueHandler.bodyDataValue(bodyText(event));
            }
            this.dataValueHandler.endDataValue();
            break;
        }

        // Example {"a":1}: START_OBJECT is pushed, "a" is pushed, 1 pops "a" and writes value "a";
        // END_OBJECT pops the start and ends the object, leaving the stack empty, so PRODUCED.
        if (!hasToken()) {
            setResult(this.dataValueHandler.getDataValue());
            acceptance = JSONUnmarshalEventHandler.Acceptance.PRODUCED;
        }

        return acceptance;
    }

    /**
     * Numbers use Number.toString, booleans become "true" or "false", and every other type uses
     * the token's string value.
     */
    private String bodyText(JSONToken token) {
        switch (token.type()) {
        case NUMERIC_VALUE:
            return token.numberValue().toString();
        case BOOLEAN_VALUE:
            return Boolean.toString(token.booleanValue());
        default:
            return token.stringValue();
        }
    }

    /**
     * get builder
     * @return  The builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * JSONDataValueUnmarshalEventHandler builder
     */
    public static class Builder implements JSONDataValueUnmarshalEventHandler.Builder {

        private boolean allowFragment;
        private JSONUnmarshalScopeProvider scopeProvider;
        private DataType datatype;

        /**
         * create builder
         */
        Builder() {
            this.allowFragment = false;
            this.scopeProvider = null;
            this.datatype = null;
        }

        /**
         * build handler
         * @return  The handler
         */
        @Override
        public JSONDataValueUnmarshalEventHandler build() {
            // As in the outer builder, a scope provider wins over allowFragment.
            if (this.scopeProvider != null) {
                return new JSONDataValueUnmarshalEventHandlerImpl(this.scopeProvider, datatype);
            }
            return new JSONDataValueUnmarshalEventHandlerImpl(this.allowFragment, this.datatype);
        }

        /**
         * set scope provider
         */
        @Override
        public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
            this.scopeProvider = scopeProvider;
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
         * set datatype
         */
        @Override
        public Builder datatype(DataType datatype) {
            this.datatype = datatype;
            return this;
        }
    }
}
