package oracle.dbtools.rest.requests.marshal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Reads a JSON object request body into the values of its properties. A property whose value a
 * parameter handler accepts gets the value that handler builds; any other property gets its scalar
 * value (text, a decimal number, a boolean or null) or, for an object or array, its JSON text. The
 * result is an {@link ImmutableMap.Builder} holding the values by property name, produced when the
 * body's object ends. A body that is not an object is rejected.
 */
public class JSONPayloadUnmarshalEventHandlerImpl implements JSONUnmarshalEventHandler, JSONUnmarshalScopeProvider
{
    /**
     * The raw Maps gives an untyped builder, which is assigned to the typed field; hence the
     * unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private JSONPayloadUnmarshalEventHandlerImpl(@SuppressWarnings("rawtypes") Maps maps, List<JSONParameterUnmarshalEventHandler.Builder> builders)
    {
        this.fields = maps.builder();
        this.builders = builders;
    }

    @Override
    public Acceptance accept(JSONToken event)
    {
        // Once done, whether by producing or rejecting, every later event gets FINISHED and
        // nothing more is collected.
        if (state == State.DONE)
        {
            return Acceptance.FINISHED;
        }
        if (state == State.START)
        {
            // The body must start with an object. A top-level array or scalar is rejected, not
            // thrown.
            if (event.type() != JSONToken.Type.START_OBJECT)
            {
                state = State.DONE;
                return Acceptance.REJECTED;
            }
            state = State.NAME;
            return Acceptance.ACCEPTED;
        }
        if (state == State.NAME)
        {
            if (event.type() == JSONToken.Type.END_OBJECT)
            {
                // This is the end of the body's object. An empty object {} produces an empty
                // builder.
                state = State.DONE;
                return Acceptance.PRODUCED;
            }
            // Any other token between properties means the event stream is malformed. It is
            // thrown, not rejected.
            if (event.type() != JSONToken.Type.PROPERTY_NAME)
            {
                throw new IllegalStateException("Expected a property name, found: " + event);
            }
            property = event;
            // The handler is chosen by property name before any value event arrives. Null means
            // the value is read as plain JSON.
            parameterHandler = parameterHandler(event.propertyName());
            state = State.VALUE;
            return Acceptance.ACCEPTED;
        }
        // State.VALUE: the events of the current property's value
        if (parameterHandler != null)
        {
            // A chosen handler sees every event of the value. Only PRODUCED ends the value.
            // REJECTED or FINISHED before that leaves the property half-read, so it is thrown.
            Acceptance acceptance = parameterHandler.accept(event);
            if (acceptance == Acceptance.PRODUCED)
            {
                fields.add(property.propertyName(), parameterHandler.getResult());
                endValue();
            }
            else if (acceptance == Acceptance.REJECTED || acceptance == Acceptance.FINISHED)
            {
                throw new IllegalStateException("Invalid value for: " + property.propertyName());
            }
            return Acceptance.ACCEPTED;
        }
        // Plain values are buffered until complete; only then is the property recorded.
        if (value(event))
        {
            fields.add(property.propertyName(), completed);
            endValue();
        }
        return Acceptance.ACCEPTED;
    }

    /**
     * @return the property values read so far, as an {@link ImmutableMap.Builder}
     */
    @Override
    public Object getResult()
    {
        return fields;
    }

    /**
     * While a property's value is read, the scope is that property's name.
     */
    @Override
    public JSONToken getScopeToken()
    {
        // There is no scope in the START, NAME and DONE states.
        return state == State.VALUE ? property : null;
    }

    @Override
    public JSONToken.Type getScopeTokenType()
    {
        JSONToken token = getScopeToken();
        return token == null ? null : token.type();
    }

    /**
     * Each property gets newly built handlers, so no state carries over between properties. The
     * first builder whose handler accepts the name wins, which makes list order the priority.
     */
    private JSONParameterUnmarshalEventHandler parameterHandler(String name)
    {
        for (JSONParameterUnmarshalEventHandler.Builder builder : builders)
        {
            JSONParameterUnmarshalEventHandler handler = builder.scopeProvider(this).build();
            if (handler.acceptsParameter(name))
            {
                return handler;
            }
        }
        return null;
    }

    /**
     * Adds an event to the plain value being read.
     *
     * @return true once the value is complete, which {@link #completed} then holds
     */
    private boolean value(JSONToken event)
    {
        JSONToken.Type type = event.type();
        // No container is open, so this is the first event of the value. A scalar completes it at
        // once, and a container starts nesting.
        if (containers.isEmpty())
        {
            switch (type)
            {
            case START_OBJECT:
                containers.push(JsonNodeFactory.instance.objectNode());
                return false;
            case START_ARRAY:
                containers.push(JsonNodeFactory.instance.arrayNode());
                return false;
            case END_OBJECT:
            case END_ARRAY:
            case PROPERTY_NAME:
                // A closing token or a property name cannot begin a value.
                throw new IllegalStateException("Unexpected " + event);
            default:
                completed = scalar(event);
                return true;
            }
        }
        JsonNode container = containers.peek();
        switch (type)
        {
        // The name is held until its value arrives; addChild uses it and clears it.
        case PROPERTY_NAME:
            pendingName = event.propertyName();
            return false;
        case START_OBJECT:
        case START_ARRAY:
            JsonNode child = type == JSONToken.Type.START_OBJECT ? JsonNodeFactory.instance.objectNode()
                : JsonNodeFactory.instance.arrayNode();
            // The child is attached to its parent before it is pushed, so the events that follow
            // fill a node already in the tree.
            addChild(container, child);
            containers.push(child);
            return false;
        case END_OBJECT:
        case END_ARRAY:
            // Closing the outermost container completes the value as its JSON text. The value
            // {"a":[true,"x"]} is bound as the text {"a":[true,"x"]}.
            JsonNode closed = containers.pop();
            if (containers.isEmpty())
            {
                completed = closed.toString();
                return true;
            }
            return false;
        default:
            // Scalars inside a container become JSON nodes, not Java values.
            addChild(container, node(event));
            return false;
        }
    }

    private void addChild(JsonNode container, JsonNode child)
    {
        if (container instanceof ObjectNode)
        {
            ((ObjectNode) container).set(pendingName, child);
            pendingName = null;
        }
        else
        {
            ((ArrayNode) container).add(child);
        }
    }

    private static Object scalar(JSONToken event)
    {
        switch (event.type())
        {
        case STRING_VALUE:
            return event.stringValue();
        case NUMERIC_VALUE:
            Number number = event.numberValue();
            // Going through toString keeps the decimal as written: a double 0.1 becomes 0.1, not
            // its binary expansion.
            return number instanceof java.math.BigDecimal ? number : new java.math.BigDecimal(number.toString());
        case BOOLEAN_VALUE:
            return event.booleanValue();
        default:
            // JSON null, and any other token type, give null.
            return null;
        }
    }

    private static JsonNode node(JSONToken event)
    {
        switch (event.type())
        {
        case STRING_VALUE:
            return JsonNodeFactory.instance.textNode(event.stringValue());
        case NUMERIC_VALUE:
            // This is the same decimal conversion as for a top-level scalar, so nested numbers
            // keep their written digits.
            return JsonNodeFactory.instance.numberNode(new java.math.BigDecimal(event.numberValue().toString()));
        case BOOLEAN_VALUE:
            return JsonNodeFactory.instance.booleanNode(event.booleanValue());
        default:
            return JsonNodeFactory.instance.nullNode();
        }
    }

    private void endValue()
    {
        // This resets everything about the finished property so the next name starts clean. The
        // container stack is already empty here.
        parameterHandler = null;
        property = null;
        completed = null;
        state = State.NAME;
    }

    /**
     * @return a builder of a payload handler
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Builds a {@link JSONPayloadUnmarshalEventHandlerImpl}.
     */
    public static class Builder
    {
        Builder()
        {
        }

        /**
         * @param maps makes the map builder the values are collected in
         */
        public Builder maps(@SuppressWarnings("rawtypes") Maps maps)
        {
            this.maps = maps;
            return this;
        }

        /**
         * @param builders the builders of the handlers of properties that need one; may be null
         */
        public Builder parameterHandlerBuilders(Iterable<JSONParameterUnmarshalEventHandler.Builder> builders)
        {
            // This replaces any earlier list. Null leaves no handlers, so every property is read
            // as plain JSON.
            this.builders.clear();
            if (builders != null)
            {
                for (JSONParameterUnmarshalEventHandler.Builder builder : builders)
                {
                    this.builders.add(builder);
                }
            }
            return this;
        }

        public JSONUnmarshalEventHandler build()
        {
            // The list is copied so later calls on this builder do not change a built handler.
            // Each handler holds state for one body only.
            return new JSONPayloadUnmarshalEventHandlerImpl(maps, new ArrayList<>(builders));
        }

        @SuppressWarnings("rawtypes")
        private Maps maps;
        private final List<JSONParameterUnmarshalEventHandler.Builder> builders = new ArrayList<>();
    }

    /**
     * Where in the body the handler is.
     */
    private enum State
    {
        /**
         * START is before the opening brace, NAME is between properties, VALUE is inside a
         * property's value, and DONE is after the end or a rejection.
         */
        START, NAME, VALUE, DONE
    }

    private final List<JSONParameterUnmarshalEventHandler.Builder> builders;
    private Object completed;
    private final Deque<JsonNode> containers = new ArrayDeque<>();
    private final ImmutableMap.Builder<String, Object> fields;
    private JSONParameterUnmarshalEventHandler parameterHandler;
    private String pendingName;
    private JSONToken property;
    private State state = State.START;
}
