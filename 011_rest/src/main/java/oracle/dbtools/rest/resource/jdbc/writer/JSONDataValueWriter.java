/*
 * Writes DataValue objects as JSON for the item writer. A value whose data type is a cursor has
 * its typed value passed back to the context's item writer. Every other value is marshalled by a
 * JSONDataValueMarshalHandler bound to the context's JSONWriter. This writer never offers
 * hyperlink values.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * DataValueWriter plugin
 */
public class JSONDataValueWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

    private final JSONDataValueMarshalHandler dvMarshal;

    public JSONDataValueWriter(Context context) {
        super(context);
        dvMarshal = new JSONDataValueMarshalHandler(context.getJSONWriter());
    }

    @Override
    public boolean isSupportedValue(Object value) {
        // Non-DataValue objects and DataValues that report themselves unsupported both return
        // false.
        return (value instanceof DataValue) && ((DataValue)value).isSupported();
    }

    @Override
    public void writeValue(Object value) throws SQLException {
        writeValue((DataValue)value);
    }

    private void writeValue(DataValue value) throws SQLException {
        // Cursors are not marshalled here; their typed value is handed to the context's item
        // writer instead.
        if ((value != null) && (value.getDataType() instanceof CURSOR)) {
            getContext().getItemWriter().writeValue(value.getTypedValue());
        } else {
            dvMarshal.marshal(value);
        }
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
        return false;
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return null;
    }

    /**
     * Yields text only for a supported DataValue whose string value is not null; anything else
     * gives null.
     */
    private String getStringValue(Object value) {
        if ((value instanceof DataValue) && ((DataValue)value).isSupported()) {
            StringValue sv = ((DataValue)value).getStringValue();
            if (!sv.isNull()) {
                return sv.toString();
            }
        }
        return null;
    }
}
