/*
 * Writes database rows as JSON objects through the shared JSONWriter. Columns whose names start
 * with "$" become link properties holding {"$ref": absolute URI}, with the URI resolved against
 * the current request. Other columns become plain properties, and a nested ResultSet value becomes
 * an array of objects written by the same writeItem. Reader and ResultSet values are closed once
 * written, even if writing fails.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;

class LegacyJSONWriter {
	private final JSONWriter json;
	private final Log log;
	/**
	 * Turns the current row of a ResultSet into a column-name to value map, both for top-level
	 * rows and for rows of nested result sets.
	 */
	private final LegacyResultSets resultSets;
	private final UriRequest uri;

	public LegacyJSONWriter(Log log, JSONWriter json, UriRequest uri, LegacyResultSets resultSets) {
		this.log = log;
		this.json = json;
		this.uri = uri;
		this.resultSets = resultSets;
	}

	/*
	 * Write a single item as a JSON object, turning "$"-prefixed columns into
	 * links.
	 */
	void writeItem(Map<String, Object> item, String self) throws SQLException {
		json.startObject();
		// The self link goes out first and appears under the property "uri", because writeLinks
		// renames "self".
		if (self != null) {
			writeLinks("self", self);
		}
		for (Map.Entry<String, Object> column : item.entrySet()) {
			String name = column.getKey();
			Object value = column.getValue();
			// The type is taken from the runtime value, not from column metadata, so a null value
			// classifies as NULL whatever the column's SQL type.
			DataType type = DataType.datatype(value);
			String rel;
			// rel is the column name without its "$". It is null for names that are not
			// hyperlinks.
			if ((rel = isHyperlink(name)) != null) {
				String relPath = null;
				switch (type) {
				case NUMBER:
				case BOOLEAN:
				case TEXT:
					relPath = value.toString();
					break;
				case TIMESTAMP:
					relPath = Timestamps.toString((Timestamp) value);
					break;
				// Readers, nested result sets and unsupported values cannot form a link path, so
				// the column is logged and no property is written.
				default:
					log.fine("Can't convert column of type: " + type + " to a hyperlink named: " + rel);
					break;
				}
				if (relPath != null) {
					// For example, column "$edit" with value 7839 resolves "7839" against the
					// request and writes "edit": {"$ref": <absolute URI>}.
					String absUri = uri.resolveLocation(relPath);
					writeLinks(rel, absUri);
				}
			} else if (DataType.UNSUPPORTED == type) {
				// Unsupported values are dropped completely, so no property name is written for
				// them.
				log.fine("Ignoring column: " + name + " of unsupported type: " + value.getClass().getName());
			} else {
				writeValue(name, value);
			}
		}
		json.endObject();
	}

	void writeItem(ResultSet rs, Set<String> ignored, String self) throws SQLException {
		// Columns named in ignored are left out of the map, so they never reach the JSON.
		Map<String, Object> item = resultSets.columns(rs, ignored);
		writeItem(item, self);
	}

	void writeLinks(String... linkPairs) {
		// Arguments are read as rel/href pairs, and the index moves forward twice per pair. An odd
		// count fails at the href read with an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < linkPairs.length; i++) {
			String rel = linkPairs[i];
			if ("self".equals(rel)) {
				// Make this consistent so that hiding "self" also hides the
				// link information properly under the "links" wrapper:
				rel = "uri";
			}
			String href = linkPairs[++i];
			// A pair with a null rel or a null href writes nothing.
			if ((rel != null) && (href != null)) {
				json.propertyName(rel);
				json.startObject();
				json.property("$ref", href);
				json.endObject();
			}
		}
	}

	private String isHyperlink(String name) {
		// "$edit" gives "edit", while "name" and "$.id" or "$.idx" give null and are written as
		// plain values.
		if ((name == null) || !name.startsWith("$") || name.startsWith("$.id")) {
			return null;
		}
		return name.substring(1);
	}

	/**
	 * Reads the nested set until it is exhausted. Each row becomes an object without a self link.
	 */
	private void writeNestedItems(ResultSet rs) throws SQLException {
		json.startArray();
		while (rs.next()) {
			Map<String, Object> row = resultSets.columns(rs);
			writeItem(row, null);
		}
		json.endArray();
	}

	private void writeValue(String name, Object value) throws SQLException {
		DataType type = DataType.datatype(value);
		// The property name is written before the switch, so every case must write exactly one
		// value, and the default case writes null to keep the object well formed.
		json.propertyName(name);
		switch (type) {
		case NUMBER:
			json.value((Number) value);
			break;
		case BOOLEAN:
			json.value((Boolean) value);
			break;
		case TEXT:
			json.value((CharSequence) value);
			break;
		case TIMESTAMP:
			json.value(Timestamps.toString((Timestamp) value));
			break;
		case NULL:
			json.nullValue();
			break;
		case READER: {
			Reader reader = (Reader) value;
			try {
				json.value(reader);
			} finally {
				Closeables.close(reader);
			}
			break;
		}
		case RESULT_SET: {
			ResultSet nested = (ResultSet) value;
			try {
				writeNestedItems(nested);
			} finally {
				Closeables.close(nested);
			}
			break;
		}
		default:
			json.nullValue();
		}
	}
}
