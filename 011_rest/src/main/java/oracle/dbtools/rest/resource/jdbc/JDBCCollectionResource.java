package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.CollectionResource;

/**
 * A collection resource obtained from a JDBC {@link ResultSet}.
 */
public interface JDBCCollectionResource
    extends CollectionResource<ResultSet> {
    
    /**
     * Generates the response from the whole result set, with no explicit pagination state.
     */
    @Override
    void generate(HttpServletRequest request,
               HttpServletResponse response,
               ResultSet columns)
        throws IOException;
    
    /**
     * Generates a response for the given {@link ResultSet}, paginated
     * according to the given pagination state.
     * 
     */
    void generate(HttpServletRequest request,
                  HttpServletResponse response,
                  ResultSet resultSet,
                  PaginationState paginationState) 
        throws IOException;

    @Override
    JDBCCollectionResource.Builder modify();
    
    /**
     * Builds the pagination state for this request, for use with the paginated generate overload.
     */
    PaginationState startPagination(HttpServletRequest request);

    /**
     * JDBC collection resource builder.
     */
    public interface Builder
        extends CollectionResource.Builder {

        /**
         * Returns a new {@link JDBCCollectionResource} initialised with the
         * configuration set on this builder.
         * @return a new {@link JDBCCollectionResource}
         */
        JDBCCollectionResource build();
        
        /**
         * Sets the createHyperLinks flag.
         * @param createHyperLinks set to true if hyperlinks should be generated
         * @return this Builder
         */
        JDBCCollectionResource.Builder createHyperLinks(boolean createHyperLinks);

        /**
         * Sets the editable flag.
         * @param editable set to true if the DATABASE allows row
         *        editing on the data being streamed to this resource
         * @return this Builder
         */
        @Override
        JDBCCollectionResource.Builder editable(boolean editable);

        /**
         * Sets the hasMetadata flag.
         * @param hasMetadata set to true if the DATABASE is providing metadata
         *        for the data being streamed to this resource
         *
         * @return this Builder
         */
        @Override
        JDBCCollectionResource.Builder hasMetadata(boolean hasMetadata);

        @Override
        JDBCCollectionResource.Builder ignoreFields(String... fields);
        
        @Override
        Builder includeKeyFields(boolean includeKeyFields);
        
        /**
         * Sets whether result set metadata should be included.
         * @param includeResultSetMetadata set to true if result set metadata should be set
         * @return this Builder
         */
        JDBCCollectionResource.Builder includeResultSetMetadata(boolean includeResultSetMetadata);

        /**
         * Sets the filter applied to each item as it is written.
         */
        Builder itemFilter(ItemFilter itemFilter);
        
        @Override
        JDBCCollectionResource.Builder keyFields(Iterable<String> fields);
        
        @Override
        JDBCCollectionResource.Builder keyFields(String... fields);

        /** Sets the pagination size. */
        Builder pageSize(long pageSize);
        
        @Override
        JDBCCollectionResource.Builder parent(String path);
        
        /** Sets whether hyperlinks should be generated. */
        JDBCCollectionResource.Builder includeLinks(boolean includeLinks);
    }
}
