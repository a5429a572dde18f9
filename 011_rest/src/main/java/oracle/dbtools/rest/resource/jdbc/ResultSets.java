/*
 * Converts the current row of a ResultSet into an immutable map keyed by generated column aliases,
 * skipping ignored column names. Each value passes through massage. Nulls, text, numbers,
 * primitives, RowIds and nested result sets are returned as they are. A Clob becomes a character
 * Reader, and Oracle timestamp types and Date are re-read as Timestamp. Any other value makes
 * massage look up a datatype from the factory once per column, using a cache array that lives for
 * one columns() call. Values the datatype cannot handle may fall back to a Datum string.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

@Provides
public class ResultSets {
	@Inject
	ResultSets() {
	}

	public Map<String, Object> columns(ResultSet rs) throws SQLException {
		return columns(rs, Collections.<String> emptySet());
	}

	public Map<String, Object> columns(ResultSet rs, Set<String> ignore) throws SQLException {

		// Builds a fresh map and a fresh datatype cache for each row, so cached datatypes are not
		// reused across rows.
		ImmutableMap.Builder<String, Object> map = Immutables.maps().builder();
		ResultSetMetaData metadata = rs.getMetaData();
		// per-column datatype cache, filled in lazily by massage
		oracle.dbtools.raptor.datatypes.DataType[] datatypes = new oracle.dbtools.raptor.datatypes.DataType[metadata
				.getColumnCount()];
		// <column name> -> <field name> (aliased)
		Map<String, String> columnAliasing = new HashMap<String, String>();
		for (int column = 1; column <= metadata.getColumnCount(); column++) {
			// Column names go in with null aliases so that the generator fills in each alias.
			// Duplicate column names share one entry.
			columnAliasing.put(metadata.getColumnName(column), null);
		}
		columnAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING,
				columnAliasing);

		for (int column = 1; column <= metadata.getColumnCount(); column++) {
			String name = metadata.getColumnName(column);
			// The ignore set is matched against raw column names, not against aliases.
			if (!ignore.contains(name)) {
				String alias = AliasingGenerator.getAlias(columnAliasing, name);
				Object value = massage(rs, column, datatypes);
				map.add(alias, value);
			}
		}
		return map.build();
	}

	protected Object massage(ResultSet rs, int column, oracle.dbtools.raptor.datatypes.DataType[] datatypes)
			throws SQLException {
		return massage(rs, column, rs.getObject(column), datatypes);
	}

	protected Object massage(ResultSet rs, int column, Object value,
			oracle.dbtools.raptor.datatypes.DataType[] datatypes) throws SQLException {
		oracle.dbtools.raptor.datatypes.DataType datatype;
		// The check also assigns datatype. A cached entry means the factory lookup has already run
		// for this column.
		if ((datatype = datatypes[column - 1]) == null) {
			// first time around get the datatype
			// does not require touching metadata which is *very* slow
			if (value == null || CharSequence.class.isInstance(value) || PrimitiveTypes.isNumeric(value.getClass())
					|| PrimitiveTypes.isPrimitive(value) || RowId.class.isInstance(value)
					|| ResultSet.class.isInstance(value)) {
				return value;
			} else if (Clob.class.isInstance(value)) {
				Reader r = ((Clob) value).getCharacterStream();
				// The character stream is returned together with the Clob through
				// Closeables.alsoClose. LegacyJSONWriter closes READER values after writing them.
				return Closeables.alsoClose(r, value);
			} else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value)
					|| TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
				// Date values are also re-read here, so they come out as Timestamp like the Oracle
				// timestamp types.
				return rs.getTimestamp(column);
			} else {
				// meta information in general required to start with
				// this can be slow for some drivers
				try {
					JDBCDataTypeFactory dtFactory = JDBCDataTypeFactory.getInstance();
					ResultSetMetaData metaData = rs.getMetaData();
					Connection connection = rs.getStatement().getConnection();
					// The lookup needs the statement's connection and the column metadata, and any
					// exception in it sends the value to the last fallback below.
					datatype = dtFactory.getDataType(connection, metaData, column);
					// cache datatype
					datatypes[column - 1] = datatype;
					if (datatype != null) {
						// The recursive call now finds the cached datatype and takes the
						// conversion branch. A null datatype stays cached as null, and the value
						// falls to the Datum fallback.
						return massage(rs, column, value, datatypes);
					}
				} catch (Exception e) {
					// ignored; fall through to the last attempt below
				}
			}
		} else {
			// second call with proper datatype
			if (datatype.isSupported()) {
				return datatype.getDataValue(value);
			}
		}
		// last ditch attempt no point getting upset
		if (value instanceof Datum) {
			// An Oracle Datum that can convert to String is returned as its string form.
			Datum datum = (Datum) value;
			if (datum.isConvertibleTo(String.class)) {
				return datum.stringValue();
			}
		}
		// Anything still unconverted is returned unchanged, and the JSON writers handle or drop
		// it.
		return value;
	}
}
