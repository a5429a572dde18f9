/*
 * Lists the Open-API catalog at /open-api-catalog/ as a paged collection of 25 items, using
 * item-offset paging. Each item is either a published module of the current schema or a published
 * service whose module_id matches a row of user_ords_objects. The constructor passes a timer, the
 * pagination and a read-only collection description to CatalogServletBase, and builds the
 * paginated query once. collectionQuery binds that query to the injected connection each time the
 * base class asks for rows.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.metadata.catalog.CatalogServletBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/open-api-catalog/"))
@PageSize(25)
public class SwaggerCatalogServlet extends CatalogServletBase {

    @Inject
    SwaggerCatalogServlet(
        @Named("ords") Connection conn,
        JDBCStatements jdbc,
        Statements stmts,
        ExecutionTimers timers,
        JDBCPagination pagination,
        JDBCCollectionResources resources) {

        // The collection has no metadata and cannot be edited, and each row goes through
        // SwaggerResource as item filter. Timings are recorded under the Open-API Catalog timing
        // point.
        super(
            timers.timer(METADATA_CATALOG),
            pagination,
            PAGING,
            resources
                .collection()
                .hasMetadata( false )
                .editable( false )
                .itemFilter( new SwaggerResource() )
                .pageSize( PAGING.limit() )
                .pageSize(0)
                .build());
        this.conn = conn;
        this.jdbc = jdbc;
        final Statement stmt = stmts.query()
            .append( MODULES_AND_OBJECTS )
            .build();
        // The statement is wrapped for paging once, at construction, and then reused;
        // collectionQuery only binds it to the connection.
        this.stmt = pagination.paginate( stmt, PAGING );
    }


    @Override
    protected BindableQuery collectionQuery() throws SQLException {

        return jdbc.query( conn, stmt );
    }


    private final Connection conn;
    private final JDBCStatements jdbc;
    private final Statement stmt;

    private static final TimingPoint METADATA_CATALOG = new TimingPoint( TimingPoint.FINE_TIMING, "Open-API Catalog" );
    /**
     * Both halves return id, name and base_path, with uri_prefix renamed to base_path. UNION drops
     * rows that are identical in all three columns.
     */
    private static final String MODULES_AND_OBJECTS =
            "select id, name, uri_prefix base_path from user_ords_modules where status = 'PUBLISHED' UNION select  distinct s.module_id id, s.name, s.base_path from user_ords_services s, user_ords_objects m where s.module_id = m.id AND s.status = 'PUBLISHED'";
    private static final PaginationMetadata PAGING =
        new PaginationMetadataImpl( 25, PaginationStrategy.ITEM_OFFSET );
    private static final long serialVersionUID = -5436168166101826043L;

}
