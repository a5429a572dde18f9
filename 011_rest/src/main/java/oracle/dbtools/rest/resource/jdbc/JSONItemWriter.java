package oracle.dbtools.rest.resource.jdbc;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.HyperlinkSerializer;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin;
import oracle.dbtools.rest.resource.jdbc.writer.JSONWriterPluginFactory;

/**
 * Patterns:
 * 
 * <ul>
 * <li>Write out an object with links
 * <li>Append key-values into an object
 * </ul>
 * 
 * Influences:
 *
 * <ul>
 * <li>Template
 * <li>Inline JSON
 * </ul>
 */
public class JSONItemWriter {
	/**
	 * Shared with the writer plugin through ContextImpl, so the plugin sees the same dependencies
	 * as this writer.
	 */
	private final Dependencies deps;
	private final JSONWriter json;
	private final HyperlinkSerializer linksSerializer;
	private final Log log;
	private final JSONItemWriterPlugin topLevelWriter;
	private final UriRequest uri;

	private static final String ALTERNATE_REL = "alternate";
	private static final String EXTENSION_SEPARATOR = ".";
	private static final String JSON_EXTENSION = "json";
	private static final String YAML_EXTENSION = "yaml";
	private static final String JSON_OPENAPI_CONTENT_TYPE = "application/vnd.open-api+json";
	private static final String YAML_OPENAPI_CONTENT_TYPE = "application/vnd.open-api+yaml";

	public JSONItemWriter(Dependencies deps, UriRequest uri, JSONWriter json) {
		this.deps = deps;
		this.log = deps.log;
		this.json = json;
		this.uri = uri;
		this.linksSerializer = new JSONHyperlinkSerializer(uri, json);
		// Built last because ContextImpl hands out this writer and its json field, which must be
		// assigned before the plugin can use them.
		this.topLevelWriter = JSONWriterPluginFactory.getInstance().getJSONItemWriterPlugin(new ContextImpl());
	}

	/**
	 * Safely append key-values into an open object. This allows different DB
	 * types (Map) to be inserted into a JSON document. The unknown keys are
	 * treated as-is. No HATEOAS or metadata injection is performed.
	 */
	public void appendItem(Map<String, Object> item) throws SQLException {
		// Keys are written in the map's iteration order, and no startObject is issued here, so the
		// caller must already have an object open.
		for (Map.Entry<String, Object> column : item.entrySet()) {
			json.propertyName(column.getKey());
			writeValue(column.getValue());
		}
	}

	public void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter) throws SQLException {
		writeItem(item, links, itemFilter, true);
	}

	public void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter, boolean createHyperLinks)
			throws SQLException {
		writeItem(item, links, itemFilter, createHyperLinks, false);
	}

	/**
	 * Appends a {@link Map} item into an existing JSON document. The keys in the
	 * Map are (possibly) expanded into:
	 * 
	 * <ul>
	 * <li>Inline JSON
	 * <li>Hyperlinks
	 * </ul>
	 * 
	 * @param item the {@link Map} of named values
	 * @param links any extra {@link HyperlinkSet} hyperlinks to append
	 * @param appendMode: if true the appending to open item already
	 */
	public void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter, boolean createHyperLinks,
			boolean appendMode) throws SQLException {
		// Apply any last globally set filters.
		if (itemFilter != null) {
			// A null result from the filter means keep the unfiltered item, not drop every column.
			Map<String, Object> filteredItem = itemFilter.filterColumns(item);
			if (filteredItem != null) {
				item = filteredItem;
			}
		}
		ImmutableMap.Builder<String, Object> columns = Immutables.maps().builder();
		// Column-derived links are added to a copy made from the caller's links, so the set that
		// was passed in is never changed.
		HyperlinkSet.Builder hyperlinks = links.modify();
		if (!appendMode) {
			json.startObject();
		}
		for (Map.Entry<String, Object> column : item.entrySet()) {
			// Work out which columns get categorised into Hyperlinks, Inline
			// JSON or plain values.
			String name = column.getKey();
			Object value = column.getValue();
			// With createHyperLinks false every column is classed NONE, so columns whose names
			// would mark them as links or inline JSON are written as plain values.
			ColumnClassification columnType = createHyperLinks ? ColumnClassification.classify(name)
					: ColumnClassification.NONE;
			if (columnType.isJson()) {
				// Inline JSON and link entries are stored under the classification's name, not
				// under the original column name.
				InlineJSONValue inlineJSON = new InlineJSONValue(columnType.name(), value);
				if (inlineJSON.isSupportedValue()) {
					columns.add(columnType.name(), inlineJSON);
				} else {
					log.fine("Column:" + columnType + "cannot be used as inline JSON - incompatible value");
				}
			} else if (columnType.isHyperlink()) {
				// A value rejected by the plugin gets a null path, which drops the link, so
				// getHyperlinkValue is never asked to convert an unsupported value.
				String relPath = isSupportedHyperlinkValue(value) ? getHyperlinkValue(value) : null;
				if (relPath != null) {
					hyperlinks.add(columnType.name(), relPath, columnType.isTemplated());
				} else {
					log.fine("Column:" + columnType + "cannot be used as a hyperlink - incompatible value");
				}
			} else {
				if (isSupportedValue(value)) {
					columns.add(name, value);
				} else {
					// Reached only for non-null values, assuming the plugin does not accept null
					// as a supported value; otherwise getClass would fail here.
					log.fine("Ignoring column: " + name + " of unsupported type: " + value.getClass().getName());
				}
			}

		}
		// Ensure that the builders are completed.
		item = columns.build();
		links = hyperlinks.build();

		// Apply any last globally set filters.
		if (itemFilter != null) {
			// Link filtering runs after the builders are complete, so it sees links from both the
			// caller and the columns.
			HyperlinkSet filteredLinks = itemFilter.filterLinks(links);
			if (filteredLinks != null) {
				links = filteredLinks;
			}
		}
		// Plain columns are written before links, inside the same object.
		appendItem(item);
		linksSerializer.write(links);
		// In append mode the caller owns the open object and must close it.
		if (!appendMode)
			json.endObject();
	}

	/**
	 * Append any item. It will still be subject to the limitations of what can be
	 * written by the underlying JSON Provider.
	 */
	public void writeValue(Object value) throws SQLException {
		topLevelWriter.writeValue(value);
	}

	private String getHyperlinkValue(Object value) {
		return topLevelWriter.getHyperlinkValue(value);
	}

	private boolean isSupportedHyperlinkValue(Object value) {
		boolean supported = topLevelWriter.isSupportedHyperlinkValue(value);
		if (!supported) {
			// Null is logged as the word "null" rather than failing on getClass.
			String className = value != null ? value.getClass().getName() : "null";
			log.fine("Values of type: " + className + " cannot be used as a hyperlink");
		}
		return supported;
	}

	private boolean isSupportedValue(Object value) {
		return topLevelWriter.isSupportedValue(value);
	}

	private class ContextImpl implements JSONItemWriterPlugin.Context {
		@Override
		public Dependencies getDependencies() {
			return deps;
		}

		@Override
		public JSONItemWriter getItemWriter() {
			return JSONItemWriter.this;
		}

		@Override
		public JSONWriter getJSONWriter() {
			return json;
		}
	}
}
