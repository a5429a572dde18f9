/*
 * Builds the URIs a resource response links to. itemSelfLink encodes the current row's key column
 * values into an id and resolves it against the request. metadata and alternate_metadata point
 * into a metadata catalog below the context path. The catalog path depends on whether the request
 * path names a collection (trailing "/") or an item.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

class ResourceHyperlinks {
	private final APIDescription apiDescription;
	private final boolean collection;
	private final FieldMetadata fields;
	private final ResourceIdentifiers ids;
	private final UriRequest uri;

	ResourceHyperlinks(UriRequest uri, ResourceIdentifiers ids, FieldMetadata fields) {
		this(uri, ids, fields, null);
	}

	ResourceHyperlinks(UriRequest uri, ResourceIdentifiers ids, FieldMetadata fields, APIDescription apiDescription) {
		this.uri = uri;
		this.ids = ids;
		this.fields = fields;
		// For example, path info "/emp/" marks a collection, while "/emp/7839" marks an item.
		this.collection = uri.getPathInfo().endsWith("/");
		this.apiDescription = apiDescription;
	}

	/**
	 * Generate a self hyperlink for row from the current resultset.
	 * 
	 * Generates a URI for the row resolved against the current request.
	 */
	String itemSelfLink(ResultSet rs) throws SQLException {
		// Rows with no key fields get no self link, and null is returned.
		if (fields.hasKeys()) {
			List<Object> fields = new ArrayList<>(this.fields.keySize());
			// Key columns are looked up by name when names exist. Otherwise the positional key
			// indices are used, and only that path accepts ROWID values, read as strings.
			if (this.fields.keys().size() > 0) {
				for (String name : this.fields.keys()) {
					Object value = rs.getObject(name);
					DataType type = DataType.datatype(value);
					switch (type) {
					case BOOLEAN:
					case NULL:
					case NUMBER:
					case TEXT:
						// used as-is
						break;
					case TIMESTAMP:
						value = rs.getTimestamp(name);
						break;
					default:
						// Any other value type, such as a LOB, cannot be part of an id, so
						// building the link fails.
						throw new IllegalStateException();
					}
					fields.add(value);
				}
			} else {
				for (int index : this.fields.keyIndices()) {
					Object value = rs.getObject(index);
					DataType type = DataType.datatype(value);
					switch (type) {
					case BOOLEAN:
					case NULL:
					case NUMBER:
					case TEXT:
						// used as-is
						break;
					case TIMESTAMP:
						value = rs.getTimestamp(index);
						break;
					case ROWID:
						value = rs.getString(index);
						break;
					default:
						throw new IllegalStateException();
					}
					fields.add(value);
				}
			}
			// The ordered key values are encoded into one id string, which is resolved relative to
			// the current request.
			String id = ids.encode(fields);
			return uri.resolveLocation(id);
		}
		return null;
	}

	String metadata() {
		if (null != apiDescription) {
			// An API description, when present, alone decides the catalog URI.
			return apiDescription.metadataCatalogURI(uri).toASCIIString();
		}
		// TODO: constant here needs to be elsewhere
		URI metadataCatalog = URIs.resolve(uri.getContextPathURI(), "metadata-catalog/");
		// Drops the leading "/" so that the path resolves relative to the catalog instead of
		// replacing its path.
		String path = uri.getPathInfo().substring(1);
		if (!collection) {
			// For an item request with base ".../ords/hr/emp/" and context ".../ords/", path
			// becomes "hr/emp/item", giving ".../ords/metadata-catalog/hr/emp/item".
			URI item = URIs.resolve(uri.getBaseURI(), "item");
			path = URIs.relativeTo(uri.getContextPathURI(), item);
		}
		return URIs.resolve(metadataCatalog, path).toASCIIString();
	}

	/**
	 * Computes the same catalog URI as metadata does without an API description, and ignores
	 * apiDescription even when one is set.
	 */
	String alternate_metadata() {
		// TODO: constant here needs to be elsewhere
		URI metadataCatalog = URIs.resolve(uri.getContextPathURI(), "metadata-catalog/");
		String path = uri.getPathInfo().substring(1);
		if (!collection) {
			URI item = URIs.resolve(uri.getBaseURI(), "item");
			path = URIs.relativeTo(uri.getContextPathURI(), item);
		}
		return URIs.resolve(metadataCatalog, path).toASCIIString();
	}

	String self() {
		return uri.getAbsoluteLocation();
	}
}
