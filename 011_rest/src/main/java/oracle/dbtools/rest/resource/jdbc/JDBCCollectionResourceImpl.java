/*
 * Renders a JDBC ResultSet as a JSON collection document. The Builder collects the flags, the
 * ignored and key field sets, the page size and the parent path, and build passes them to the
 * constructor. The base class keeps the shared settings, and this class keeps the dependencies,
 * the page size and the hyperlink and metadata flags. The servlet generate sets the JSON content
 * type and passes the response writer and API description to the core generate. That method writes
 * optional column metadata, the items array paged by a PaginationState, then hasMore, limit and
 * offset, count and links. startPagination supplies the state that the paged call expects.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

class JDBCCollectionResourceImpl extends JDBCResourceImpl implements JDBCCollectionResource {

	/**
	 * Mutable and unsynchronised. The boolean flags default to true except
	 * includeResultSetMetaData, and pageSize defaults to -1, which startPagination treats as not
	 * paginated.
	 */
	static class Builder implements JDBCCollectionResource.Builder {

		@Override
		public JDBCCollectionResource build() {
			// The two set builders are frozen here, so later builder calls do not change a
			// resource already built.
			return new JDBCCollectionResourceImpl(deps, editable, hasMetadata, includeKeyFields, ignoreFields.build(),
					keyFields.build(), pageSize, itemFilter, includeLinks, parent,createHyperLinks,includeResultSetMetaData);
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
			// Names go into the set builder through add, so successive calls extend the earlier
			// names rather than replace them.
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
		public Builder pageSize(long pageSize) {
			// Only a value above zero turns on item-offset paging in startPagination; zero or a
			// negative value leaves the collection unpaginated.
			this.pageSize = pageSize;
			return this;
		}

		@Override
		public Builder parent(String path) {
			this.parent = path;
			return this;
		}

		@Override
		public Builder includeLinks(boolean includeLinks) {
			this.includeLinks = includeLinks;
			return this;
		}
		
		@Override
		public Builder createHyperLinks(boolean createHyperLinks) {
			this.createHyperLinks = createHyperLinks;
			return this;
		}
		

        @Override
        public Builder includeResultSetMetadata(boolean includeResultSetMetadata) {
            this.includeResultSetMetaData = includeResultSetMetadata;
            return this;
        }
        
		Builder(Dependencies deps) {
			this.deps = deps;
		}

		/**
		 * The cast requires existing to be a JDBCResourceImpl, or it throws ClassCastException.
		 * Only the five settings below are copied; all other settings start from the field
		 * defaults.
		 */
		Builder(Dependencies deps, JDBCCollectionResource existing) {
			this(deps);
			JDBCResourceImpl impl = (JDBCResourceImpl) existing;
			editable = impl.editable();
			hasMetadata = impl.hasMetadata();
			ignoreFields.add(impl.ignoreFields());
			includeKeyFields = impl.includeKeyFields();
			keyFields.add(impl.keyFields());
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
		private boolean includeLinks = true;
		private boolean createHyperLinks = true;
		private ItemFilter itemFilter;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
		private long pageSize = -1;
		private String parent;
		private boolean includeResultSetMetaData=false;
	}

	/**
	 * Most settings go to the base class, which later exposes them through editable(),
	 * includeLinks(), itemFilter() and the other accessors.
	 */
	JDBCCollectionResourceImpl(Dependencies deps, boolean editable, boolean hasMetadata, boolean includeKeyFields,
			Set<String> ignoreFields, Set<String> keyFields, long pageSize, ItemFilter itemFilter, boolean includeLinks,
			String parent,boolean createHyperLinks,boolean includeResultSetMetaData) {

		super(editable, hasMetadata, includeKeyFields, keyFields, ignoreFields, itemFilter, includeLinks, parent);
		this.deps = deps;
		this.pageSize = pageSize;
		this.createHyperLinks = createHyperLinks;
		this.includeResultSetMetaData=includeResultSetMetaData;
	}

	@Override
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet results)
			throws IOException {

		// With NOT_PAGINATED the same core loop runs, and only that state decides which rows are
		// shown.
		generate(request, response, results, PaginationState.NOT_PAGINATED);
	}

	@Override
	public void generate(HttpServletRequest req, HttpServletResponse resp, ResultSet rs, PaginationState state)
			throws IOException {

		UriRequest uri = UriRequest.uriRequest(req);
		resp.setContentType(ContentTypes.JSON.mediaType());
		Appendable out = resp.getWriter();
		// The API description reaches ResourceHyperlinks, where it shapes the self, item and
		// metadata links.
		APIDescription apiDescription=apiDescription(req);
		generate(uri, out, state, rs,apiDescription);
	}

	void generate(UriRequest uri, Appendable out, PaginationState state, ResultSet rs) {

		// Without an API description, null is passed on to ResourceHyperlinks.
		generate(uri,out, state, rs,null);
	}
	
	void generate(UriRequest uri, Appendable out, PaginationState state, ResultSet rs,APIDescription apiDescription) {

		try {
			// Field metadata is read once before iterating, and its ignored set filters the
			// columns of every row.
			FieldMetadata fields = fieldMetadata(rs);
			ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields,apiDescription);

			JSONWriter json = deps.json.jsonWriter(out);

			
			ItemFilter itemFilter=itemFilter();
			boolean includeLinks=includeLinks();

			// The order of the properties below fixes the layout of the JSON object: metadata
			// first, then items, hasMore, optional limit and offset, count and links.
			json.startObject();
			if(includeResultSetMetaData){
				resultSetMetaData(json,rs.getMetaData());
			}

			json.propertyName("items");
			json.startArray();
			JSONItemWriter itemWriter = new JSONItemWriter(deps, uri, json);

			// position starts at the page offset and moves only when a row is written. A row that
			// showItem rejects sets hasMore but leaves position unchanged. The loop ends when the
			// rows run out or the state reports finished; rs.next() is called before that check.
			long position = state.offset();
			long count = 0;
			boolean hasMore = false;
			while (rs.next() && !state.finished()) {
				if (state.showItem(position)) {

					Map<String, Object> item = deps.resultSets.columns(rs, fields.ignored());
					// A filtered row advances neither count nor position, so the next row is
					// tested at the same position.
					if (itemFilter != null && itemFilter.ignore(item)) {
						// skip items rejected by the filter
						continue;
					}

					HyperlinkSet.Builder links = Hyperlinks.setBuilder();
					
					// The self link can be null, and then the item gets no links.
					String self = hyperlinks.itemSelfLink(rs);
					if (self != null) {
						links.add("self",self);
					}
					itemWriter.writeItem(item, links.build(),itemFilter,createHyperLinks);
					++count;
					++position;
				} else {
					hasMore = true;
				}
			}
			json.endArray();
			
			json.propertyName("hasMore");
			json.value(hasMore);
			
			// A limit of zero or less leaves out both limit and offset. Otherwise the reported
			// limit is one less than the state's, so a state limit of 26 is written as 25.
			long limit=state.limit();
			if(limit>0) {
				json.propertyName("limit");
				json.value(state.limit()-1);
				json.propertyName("offset");
				json.value(state.offset());
			}
			// count holds only the rows actually written, after showItem and the item filter.
			json.propertyName("count");
			json.value(count);

			String self = hyperlinks.self();
			
			// The edit link reuses the self URI and is left null when the resource is not
			// editable.
			String edit = editable() ? self : null;
			String next = state.next();
			String prev = state.previous();
			String describedby = hasMetadata() ? hyperlinks.metadata() : null;
			String first = state.first(); 
			
			// Null links such as a missing next or prev are dropped inside writeLinks.
			if (includeLinks) {
				writeLinks(json,
						"self", self, 
						"edit", edit, 
						"describedby",describedby,
						"first",first,
						"next", next,
						"prev", prev);
				
			}
			json.endObject();			
		} catch (SQLException e) {
			// The handler turns the checked SQLException into an exception that is thrown from
			// here.
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

    /**
     * Column indexes are 1-based, as JDBC requires. Every column name, including the skipped ones,
     * is sent to the aliasing generator as a key with a null value, and the NAME2ALIASING mapping
     * it returns supplies jsonColumnName. Duplicate column names collapse to a single map key and
     * so share one alias.
     */
    private void resultSetMetaData(JSONWriter json, ResultSetMetaData metadata) throws SQLException {
        json.propertyName("metadata");
        json.startArray();
        int colCount=metadata.getColumnCount();
        
        AliasingGenerator generator = AliasingGenerator.ALIASINGGENERATOR;
        Map<String,String> names=new HashMap<String,String>();
        for(int i=1;i<=colCount;i++) {
            names.put(metadata.getColumnName(i), null);
        }
        ImmutableMap<String,String> name2Alias=generator.generateAliasings(AliasingGenerator.NAME2ALIASING, names);
       
        
        for(int i=1;i<=colCount;i++) {
            // internal row number and SCN columns are not reported
            if(!metadata.getColumnName(i).equals("RN___")&&!metadata.getColumnName(i).equals("CURRENT_SCN___")){
            json.startObject();
            
            
            json.property("columnName",metadata.getColumnName(i));
            json.property("jsonColumnName",name2Alias.get(metadata.getColumnName(i)));
            json.property("columnTypeName",metadata.getColumnTypeName(i));
            json.propertyName("precision");
            json.value(metadata.getPrecision(i));
            json.propertyName("scale");
            json.value(metadata.getScale(i));
            json.propertyName("isNullable");
            // Writes the JDBC nullability code: 0 for no nulls, 1 for nullable, 2 for unknown.
            json.value(metadata.isNullable(i));            
            json.endObject();
            }
        }
        json.endArray();
        
    }
    
    @Override
	public Builder modify() {
		// The new builder is seeded from this resource and shares the same dependencies.
		return new Builder(deps, this);
	}

	@Override
	public PaginationState startPagination(HttpServletRequest request) {

		// A positive page size selects item-offset paging; otherwise no pagination is applied.
		PaginationStrategy pagination=pageSize>0? PaginationStrategy.ITEM_OFFSET:PaginationStrategy.NOT_PAGINATED;
		
		return deps.pagination.startPagination(request, new PaginationMetadataImpl(pageSize, pagination));
	}

	/**
	 * Arguments alternate between rel and href, and i advances twice per pass. A pair is written
	 * only when both strings are non-null, so the links array may be empty.
	 */
	private void writeLinks(JSONWriter json, String... linkPairs) {
		
		json.propertyName("links");
		json.startArray();
		
		for (int i = 0; i < linkPairs.length; i++) {
			String rel = linkPairs[i];
			String href = linkPairs[++i];
			
			if (rel != null && href != null) {
				json.startObject();
				json.property("rel", rel);
				json.property("href",href);
				json.endObject();
			}
		}
		json.endArray();
	}
	private final boolean createHyperLinks;
	private final Dependencies deps;
	private final long pageSize;
	private final boolean includeResultSetMetaData;
}
