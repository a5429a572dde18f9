/*
 * Reads the current row of a result set into an immutable map of column values, keyed by aliased
 * column names. Each column value is converted into a type the JSON writer handles. columns first
 * collects every column name from the metadata and passes them to the aliasing generator. It then
 * reads each column whose name is not ignored, in index order, through the two massage overloads:
 * getObject first, then conversion.
 */
package oracle.dbtools.json.jdbc;

import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

@Provides
class ResultSets {
  
  @Inject
  ResultSets () {
  }
  
  Map<String,Object> columns (ResultSet rs) 
                throws SQLException
  {
    // An empty ignore set means every column is included.
    return columns(rs, Collections.emptySet());
  }
  
  
  Map<String,Object> columns (ResultSet rs, Set<String> ignore) 
                throws SQLException
  {
    ImmutableMap.Builder<String,Object> map = Immutables.maps().builder();
    
    ResultSetMetaData metadata = rs.getMetaData();
    // collect the column names so that output property names can be aliased
    Map<String,String> columnAliasing = new HashMap<>();
    // JDBC column indexes are 1-based, so the loop runs from 1 to the count inclusive.
    for (int column = 1; column <=  metadata.getColumnCount(); column++) {
      // Duplicate column names collapse into a single key here.
      columnAliasing.put(metadata.getColumnName(column), null);
    }
    columnAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, columnAliasing);
    
    for (int column = 1; column <=  metadata.getColumnCount(); column++) {
      String name = metadata.getColumnName(column);

      // The ignore set is matched against the raw column name, not its alias.
      if (!ignore.contains(name)) {            
        Object value = massage(rs, column);
        map.add(AliasingGenerator.getAlias(columnAliasing,name), value);
      }
    }
    
    return map.build();
  }
  
  private Object massage (ResultSet rs, int column) 
                throws SQLException
  {
    Object dbValue = rs.getObject(column);
    Object value = massage(dbValue, rs, column);
    return value;
  }
  
  // CLOBs become readers, date/time values become java.sql.Timestamp,
  // other Oracle datums are converted to strings where possible
  private Object massage (Object value, ResultSet rs, int column) 
                throws SQLException 
  {
    if (Clob.class.isInstance(value)) {
      // The Clob is wrapped in a reader, which JSONResultSet closes after writing it out.
      value = new ClobReader((Clob)value);
    } else if (    TIMESTAMP.class.isInstance(value)
                || TIMESTAMPTZ.class.isInstance(value)
                || TIMESTAMPLTZ.class.isInstance(value)
                || Date.class.isInstance(value))
    {
      // The column is read a second time through getTimestamp, so the driver performs the
      // conversion instead of this code.
      value = rs.getTimestamp(column);
    } else if (value instanceof Datum) {
      Datum datum = (Datum)value;
      if (datum.isConvertibleTo(String.class)) {
        // A Datum that cannot convert to String is returned unchanged.
        value = ((Datum)value).stringValue();
      }
    }
    // Values that match none of the branches, such as numbers, strings or nested result sets, pass
    // through as getObject returned them.
    return value;
  }

}
