/*
 * Turns the start, body and end events of a DataValueUnmarshalHandler into a value, using a stack
 * of Frames. startDataValue pushes a frame, bodyDataValue adds text to the top frame, and
 * endDataValue pops it and hands its value to the parent frame, or to the DataType when it is the
 * outermost frame. Calls must nest, with each start matched by an end and body only between them.
 * getDataValue gives the result once the outermost end has been seen.
 */
package oracle.dbtools.json.marshal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;

/**
 * Builds a value of a database type from a JSON value: a scalar gives its text, an object a map of
 * its attributes by name, an array a list of its elements; the result is converted by the type.
 */
public class JSONDataValueUnmarshalHandler implements DataValueUnmarshalHandler
{
    /**
     * @param datatype the type of the value built
     */
    public JSONDataValueUnmarshalHandler(DataType datatype)
    {
        this.datatype = datatype;
    }

    @Override
    public void startDataValue(String name, boolean isNull)
    {
        // The frame below this one on the stack is its parent.
        frames.push(new Frame(name, isNull));
    }

    @Override
    public void bodyDataValue(String text)
    {
        Frame frame = frames.peek();
        if (frame == null)
        {
            throw new IllegalStateException("No value started");
        }
        // Text may arrive in several pieces, which are joined. hasText tells a body that was
        // given, even an empty one, from no body at all, which yields null.
        frame.text.append(text);
        frame.hasText = true;
    }

    @Override
    public void endDataValue()
    {
        // ArrayDeque.pop throws NoSuchElementException, so an end with no matching start fails
        // here.
        Frame frame = frames.pop();
        Object value = frame.value();
        Frame parent = frames.peek();
        if (parent == null)
        {
            // Only the outermost value is converted by the type. Nested values stay as String, Map
            // or List inside it.
            this.value = datatype == null ? null : datatype.getDataValue(value);
        }
        else
        {
            // A named child becomes an attribute, and an unnamed one becomes a list element.
            parent.add(frame.name, value);
        }
    }

    @Override
    public DataValue getDataValue()
    {
        return value;
    }

    /**
     * A value being built.
     */
    private static final class Frame
    {
        Frame(String name, boolean isNull)
        {
            this.name = name;
            this.isNull = isNull;
        }

        void add(String name, Object child)
        {
            if (name != null)
            {
                attributes.put(name, child);
            }
            else
            {
                elements.add(child);
            }
        }

        Object value()
        {
            // The checks run in order: the null flag, then attributes, then elements, then text.
            // For example, a frame holding both named and unnamed children yields only the map.
            if (isNull)
            {
                return null;
            }
            if (!attributes.isEmpty())
            {
                return attributes;
            }
            if (!elements.isEmpty())
            {
                return elements;
            }
            return hasText ? text.toString() : null;
        }

        private final Map<String, Object> attributes = new LinkedHashMap<>();
        private final List<Object> elements = new ArrayList<>();
        private boolean hasText;
        private final boolean isNull;
        private final String name;
        private final StringBuilder text = new StringBuilder();
    }

    private final DataType datatype;
    private final Deque<Frame> frames = new ArrayDeque<>();
    private DataValue value;
}
