package oracle.dbtools.raptor.datatypes.marshal;

import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Builds a database value from a stream of nested value events: each value is started, given its
 * text (scalars only) and ended; values started inside another are its attributes (when named) or
 * elements (when not).
 */
public interface DataValueUnmarshalHandler
{
    /**
     * @param name the attribute name of the value, or null for an element or the top value
     * @param isNull true for a null value
     */
    void startDataValue(String name, boolean isNull);

    /**
     * @param text the text of the current scalar value
     */
    void bodyDataValue(String text);

    /**
     * Ends the current value.
     */
    void endDataValue();

    /**
     * @return the top value once it has ended, else null
     */
    DataValue getDataValue();
}
