/*
 * Default item writer for plain Java and JDBC values, classified by DataType.datatype. Each
 * category maps to one JSONWriter call. Unhandled categories become JSON null. Readers and result
 * sets are closed after writing even when writing throws. Result set rows become an array of items
 * through writeItem. Text, number, boolean and timestamp values also serve as hyperlink values,
 * rendered as strings.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.DataType;

/**
 * Default item writer plugin
 */
public class JSONDefaultWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

    public JSONDefaultWriter(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportedValue(Object value) {
        // Any value classified as something other than UNSUPPORTED is accepted.
        return DataType.datatype(value) != DataType.UNSUPPORTED;
    }

    @Override
    public void writeValue(Object value) throws SQLException {
        DataType type = DataType.datatype(value);
        JSONWriter json = getContext().getJSONWriter();
        switch (type) {
        case TEXT:
            json.value((CharSequence)value);
            break;
        case NUMBER:
            json.value((Number)value);
            break;
        case BOOLEAN:
            json.value((Boolean)value);
            break;
        case TIMESTAMP:
            // Timestamps.toString gives the same text form used for hyperlink values.
            json.value(Timestamps.toString((Timestamp)value));
            break;
        case ROWID:
            json.value(((RowId)value).toString());
            break;
        case READER: {
            Reader r = (Reader)value;
            try {
                json.value(r);
            } finally {
                // The finally block closes the reader even if writing fails, so this plugin owns
                // the stream once called.
                Closeables.close(r);
            }
            break;
          }
        case RESULT_SET: {
            ResultSet rs = (ResultSet)value;
            try {
                write(rs);
            } finally {
                Closeables.close(rs);
            }
            break;
          }
        default:
            // Remaining categories are written as JSON null.
            json.nullValue();
            break;
        }
    }

    /**
     * Each row is turned into a column map by the context's resultSets dependency and written with
     * writeItem inside one array; an empty result set gives [].
     */
    private void write(ResultSet rs) throws SQLException {
        JSONWriter json = getContext().getJSONWriter();
        json.startArray();
        while (rs.next()) {
            Map<String,Object> row = getContext().getDependencies().resultSets.columns(rs);
            writeItem(row);
        }
        json.endArray();
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
        DataType type = DataType.datatype(value);
        switch (type) {
        case TEXT:
        case NUMBER:
        case BOOLEAN:
        case TIMESTAMP:
            return true;
        default:
            return false;
        }
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return getStringValue(value);
    }

    private String getStringValue(Object value) {
        DataType type = DataType.datatype(value);
        String text = null;
        switch (type) {
        case TEXT:
        case NUMBER:
        case BOOLEAN:
            // Text, number and boolean use toString; ROWID, READER and RESULT_SET fall to null,
            // matching the categories isSupportedHyperlinkValue rejects.
            text = value.toString();
            break;
        case TIMESTAMP:
            text = Timestamps.toString((Timestamp)value);
            break;
        default:
            text = null;
            break;
        }
        return text;
    }
}
