package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * An item resource generator for a JDBC {@link ResultSet} item. An item
 * resource is editable and has a set of metadata.
 * 
 */
class JDBCItemResourceImpl extends JDBCResourceImpl implements JDBCItemResource, ImmutableBean {

	/**
	 * Builder for single-item resources; links are always enabled when the resource is built.
	 */
	static class Builder implements JDBCItemResource.Builder {

		Builder(Dependencies deps) {
			this.deps = deps;
		}

		/**
		 * Copies editable, hasMetadata, ignoreFields, includeKeyFields and keyFields from
		 * existing; itemFilter and parent are not carried over.
		 */
		Builder(Dependencies deps, JDBCItemResource existing) {
			this(deps);
			JDBCResourceImpl impl = (JDBCResourceImpl) existing;
			editable = impl.editable();
			hasMetadata = impl.hasMetadata();
			ignoreFields.add(impl.ignoreFields());
			includeKeyFields = impl.includeKeyFields();
			keyFields.add(impl.keyFields());
		}

		@Override
		public JDBCItemResource build() {
			return new JDBCItemResourceImpl(deps, editable, hasMetadata, includeKeyFields, ignoreFields.build(),
					keyFields.build(), itemFilter, true, parent);
		}

		@Override
		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}

		@Override
		public Builder hasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return this;
		}

		@Override
		public Builder ignoreFields(Iterable<String> fields) {
			ignoreFields.add(fields);
			return this;
		}

		@Override
		public Builder ignoreFields(String... fields) {
			return ignoreFields(Iterables.iterable(fields));
		}

		@Override
		public Builder includeKeyFields(boolean includeKeyFields) {
			this.includeKeyFields = includeKeyFields;
			return this;
		}

		@Override
		public Builder itemFilter(ItemFilter itemFilter) {
			this.itemFilter = itemFilter;
			return this;
		}

		@Override
		public Builder keyFields(Iterable<String> fields) {
			keyFields.add(fields);
			return this;
		}

		@Override
		public Builder keyFields(String... fields) {
			return keyFields(Iterables.iterable(fields));
		}

		@Override
		public Builder parent(String path) {
			this.parent = path;
			return this;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("JDBCItemResourceImpl [");
			builder.append("]");
			return builder.toString();
		}

		private final Dependencies deps;
		private boolean editable = true;
		private boolean hasMetadata = true;
		private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
		private boolean includeKeyFields = true;
		private final boolean includeLinks = true;
		private ItemFilter itemFilter;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
		private String parent;
	}

	/**
	 * Create an {@link JDBCItemResourceImpl} item resource.
	 * 
	 * @param deps
	 *            JDBC Item Resource dependencies
	 * @param editable
	 *            a flag to indicate whether items matching this resource can be
	 *            edited/updated
	 * @param hasMetadata
	 *            a flag to indicate whether a metadata method exists
	 * @param includeKeyFields
	 *            a flag to indicate whether to include key fields in the
	 *            generated item resource
	 * @param ignoreFields
	 *            a list of fields to ignore in the generated items
	 * @param keyFields
	 *            a list of key fields for the item resource
	 * @param parent
	 *            the path to the resource which contains this resource
	 */
	private JDBCItemResourceImpl(Dependencies deps, boolean editable, boolean hasMetadata, boolean includeKeyFields,
			Set<String> ignoreFields, Set<String> keyFields, ItemFilter itemFilter, boolean includeLinks, String parent) {

		super(editable, hasMetadata, includeKeyFields, keyFields, ignoreFields, itemFilter, includeLinks, parent);
		this.deps = deps;
	}

	@Override
	public void generate(HttpServletRequest req, HttpServletResponse resp, ResultSet rs) throws IOException {

		try {
			// Only the first row is rendered; any further rows are ignored.
			boolean hasNext = rs.next();
			if (!hasNext) {
				// no row means the requested item does not exist
				throw new JDBCItemDoesNotExistException();
			}

			UriRequest uri = UriRequest.uriRequest(req);
			FieldMetadata fields = fieldMetadata(rs);
			ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, apiDescription(req));

			ItemFilter itemFilter = itemFilter();

			String self = hyperlinks.itemSelfLink(rs);
			String collection = parent(uri);

			HyperlinkSet.Builder links = Hyperlinks.setBuilder();
			// Edit and describedby links are only added when a self link could be built from the
			// row.
			if (self != null) {
				links.add("self", self);
				if (editable()) {
					links.add("edit", self);
				}
				if (hasMetadata()) {
					links.add("describedby", hyperlinks.metadata());
				}
			}
			// The collection link is added whether or not a self link exists.
			links.add("collection", collection);

			// Content type is set only after the existence check, so a missing item throws before
			// anything is written to the response.
			resp.setContentType(ContentTypes.JSON.mediaType());
			Appendable out = resp.getWriter();
			JSONWriter json = deps.json.jsonWriter(out);

            JSONItemWriter writer = new JSONItemWriter(deps, uri, json);
			Map<String, Object> item = deps.resultSets.columns(rs,fields.ignored());
                writer.writeItem(item, links.build(), itemFilter);
			
		} catch (SQLException e) {
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	@Override
	public Builder modify() {
		return builder(deps, this);
	}

	static Builder builder(Dependencies deps) {
		return new Builder(deps);
	}

	static Builder builder(Dependencies deps, JDBCItemResource existing) {
		return new Builder(deps, existing);
	}

	private final transient Dependencies deps;
}
