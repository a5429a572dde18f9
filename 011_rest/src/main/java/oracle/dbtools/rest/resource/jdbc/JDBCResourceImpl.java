package oracle.dbtools.rest.resource.jdbc;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;

/**
 * Holds per-resource settings shared by JDBC resource handlers.
 */
abstract class JDBCResourceImpl {
	private final boolean editable;
	private final boolean hasMetadata;
	private final boolean includeKeyFields;
	private final boolean includeLinks;
	private final Set<String> ignoreFields;
	private final ItemFilter itemFilter;
	private final Set<String> keyFields;
	final String parent;

	JDBCResourceImpl(boolean editable, boolean hasMetadata,
			boolean includeKeyFields, Set<String> keyFields, Set<String> ignoreFields,
			ItemFilter itemFilter, boolean includeLinks, String parent) {
		this.editable = editable;
		this.hasMetadata = hasMetadata;
		this.includeKeyFields = includeKeyFields;
		this.ignoreFields = ignoreFields;
		this.keyFields = keyFields;
		this.itemFilter = itemFilter;
		this.includeLinks = includeLinks;
		this.parent = parent;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCResourceImpl [editable=");
		builder.append(editable);
		builder.append(", hasMetadata=");
		builder.append(hasMetadata);
		builder.append(", ignoreFields=");
		builder.append(ignoreFields);
		builder.append(", includeKeyFields=");
		builder.append(includeKeyFields);
		builder.append(", keyFields=");
		builder.append(keyFields);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns whether the resource is editable (read-write).
	 *
	 * @return true iff the resource is editable
	 */
	protected boolean editable() {
		return editable;
	}

	protected FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
		return new FieldMetadata(keyFields, ignoreFields, includeKeyFields, rs);
	}

	/**
	 * Whether the module will add metadata information to its responses.
	 *
	 * @return true if the module includes metadata
	 */
	protected boolean hasMetadata() {
		return hasMetadata;
	}

	/**
	 * The set of fields to ignore.
	 *
	 * @return the set of fields to ignore
	 */
	protected Set<String> ignoreFields() {
		return ignoreFields;
	}

	/**
	 * Whether to include key fields in returned items.
	 *
	 * @return true iff key fields should be included
	 */
	protected boolean includeKeyFields() {
		return includeKeyFields;
	}

	protected ItemFilter itemFilter() {
		return itemFilter;
	}

	/**
	 * Whether the module generates links in its responses.
	 *
	 * @return true if the module generates links
	 */
	protected boolean includeLinks() {
		return includeLinks;
	}

	/**
	 * The set of key fields.
	 *
	 * @return the key fields
	 */
	protected Set<String> keyFields() {
		return keyFields;
	}

	/**
	 * Determines the parent resource
	 *
	 * @param uri
	 *            the request URI
	 * @return the parent resource
	 */
	protected String parent(UriRequest uri) {
		// An explicit parent is resolved against the request. Otherwise the parent is derived from
		// the request path.
		if (parent == null) {
			String path = uri.getPathInfo();
			// very special case for root
			if ("/".equals(path)) {
				return null;
			}
			// Special case--if we have a slash, this is a collection, refer to the parent
			// for paging
			boolean collection = uri.getPathInfo().endsWith("/");
			URI base = uri.getBaseURI();
			// Paging on collection--use the parent anyway for paging reference
			if (collection) {
				base = URIs.resolve(base, "..");
			}
			return base.toASCIIString();
		}
		return uri.resolveLocation(parent);
	}

	protected HasCommonMetaData score(HttpServletRequest request) {
		// Reads the dispatch score stored as a request attribute; anything that is not
		// HasCommonMetaData is treated as absent.
		Object score = request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
		if (score instanceof HasCommonMetaData) {
			return (HasCommonMetaData) score;
		}
		return null;
	}

	/**
	 * Null when no score with common metadata is attached to the request.
	 */
	protected APIDescription apiDescription(HttpServletRequest request) {
		HasCommonMetaData score = score(request);
		if (null != score) {
			return score.common().apiDescription();
		}
		return null;
	}

}
