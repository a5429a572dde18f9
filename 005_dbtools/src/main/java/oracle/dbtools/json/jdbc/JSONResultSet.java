/*
 * Turns a JDBC result set into a JSON string. dump wraps a StringWriter in a JSON writer, and
 * write emits an array holding one object per remaining row. For each row, writeRow gets the
 * column map from ResultSets, and writeValue writes each entry according to the type DataType
 * reports for the value. A nested result set recurses back into write. Each reader or nested
 * result set is closed once it has been written, even if writing fails.
 */
package oracle.dbtools.json.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

public class JSONResultSet {
  
  private final JSONWriter json;
  
  private JSONResultSet (JSONWriter json) {    
    this.json = json;
    
  }
  
  
  private void write (ResultSet rs) throws SQLException {
    json.startArray();
    
    // Iteration starts from the cursor's current position, so rows the caller already advanced
    // past are left out.
    while (rs.next()) {
      writeRow(rs);
    }
    
    json.endArray();
  }

  private void writeRow (ResultSet rs) throws SQLException {
    json.startObject();
    
    // Column metadata and aliasing are recomputed for every row.
    Map<String,Object> columns = RESULT_SETS.columns(rs);
    
    for (var column : columns.entrySet()) {
      writeValue(column.getKey(), column.getValue());
    }
    
    json.endObject();
  }

  private void writeValue(String name, Object value) throws SQLException {
    DataType type = DataType.datatype(value);
    
    json.propertyName(name);
    switch (type) {
    case NULL : json.nullValue(); break;
    case TEXT : json.value((CharSequence)value); break;
    case NUMBER : json.value((Number)value); break;
    case BOOLEAN : json.value((Boolean)value); break;
    // Timestamps are written as strings, not as JSON numbers.
    case TIMESTAMP : json.value(Timestamps.toString( (Timestamp)value)); break;
    case READER : 
      Reader r = (Reader)value; 
      try {
        json.value(r);
      } finally {
        // Closing in finally releases the CLOB-backed reader even when writing it fails.
        Closeables.close(r);
      }
      break;
    case RESULT_SET:
      // nested cursors are written as a JSON array of row objects
      ResultSet rs = (ResultSet)value;
      try {
        write(rs);
      } finally {
        Closeables.close(rs);
      }
      break;
    // Any type not matched above is written as null, so its value is dropped.
    default: json.nullValue();
    }
  }
  
  /**
   * The caller's result set is not closed here; only nested cursors found in its columns are.
   */
  public static String dump (ResultSet rs) throws SQLException, IOException {
    StringWriter w  = new StringWriter();
    JSONWriter json = JSON.jsonWriter(w);
    JSONResultSet impl = new JSONResultSet(json);
    impl.write(rs);
    return w.toString();
  }
  
  private final static JSONStreams JSON = new JSONStreamsProvider();
  
  private static final ResultSets RESULT_SETS = new ResultSets();
}
