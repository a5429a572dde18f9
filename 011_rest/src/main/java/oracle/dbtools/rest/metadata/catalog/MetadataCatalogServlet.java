/*
 * Serves the root of the metadata catalog as a paged collection of published GET services from
 * user_ords_services, ordered by base path and pattern. The constructor gives CatalogServletBase a
 * timer, the paging metadata and a collection resource filtered by ConcreteResource. Through the
 * collectionQuery override it supplies the paged query over the injected connection. Deeper paths
 * under /metadata-catalog/ are dispatched to MetadataCatalogItemsServlet.
 */
package oracle.dbtools.rest.metadata.catalog;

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
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Dispatches only the exact root path; MetadataCatalogItemsServlet's :path* template takes the
 * paths below it.
 */
@Provides({
        HttpServlet.class
})
@Dispatches({
        @PathTemplate("/metadata-catalog/")
})
@PageSize(25)
public class MetadataCatalogServlet extends CatalogServletBase {

    /**
     * The connection
     */
    private final Connection conn;
    private final JDBCStatements jdbc;
    // The services query after JDBCPagination has wrapped it for paging, built once in the
    // constructor.
    private final Statement stmt;

    @Inject
    MetadataCatalogServlet(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts,
            ExecutionTimers timers, ResourceModulePatterns routes, JDBCPagination pagination,
            JDBCCollectionResources resources) {
        // The collection has no metadata and is not editable, and it filters items through the
        // same ConcreteResource check the item servlet uses. PAGING is static, so it is ready
        // before this super call runs.
        super(timers.timer(METADATA_CATALOG), pagination, PAGING,
                resources.collection().hasMetadata(false).editable(false).pageSize(PAGING.limit())
                        .itemFilter(new ConcreteResource(routes)).pageSize(0L).build());
        this.conn = conn;
        this.jdbc = jdbc;
        Statement stmt = stmts.query()
                .append("select name, base_path, pattern, source_type from user_ords_services where method = 'GET' and status = 'PUBLISHED' order by base_path, pattern")
                        .build();
        // Wraps the plain query so each execution returns one page of 25 rows using item offsets.
        this.stmt = pagination.paginate(stmt, PAGING);
    }

    @Override
    protected BindableQuery collectionQuery() throws SQLException {
        // Each call creates a new bindable query from the shared paged statement on the injected
        // connection.
        return this.jdbc.query(this.conn, this.stmt);
    }

    private static final String CANDIDATES = "select name, base_path, pattern, source_type from user_ords_services where method = 'GET' and status = 'PUBLISHED' order by base_path, pattern";
    // Fine-level timing point named Metadata Catalog, turned into the timer handed to the base
    // class.
    private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Metadata Catalog");
    private static final PaginationMetadata PAGING;
    private static final long serialVersionUID = 9034532084542042569L;

    static {
        // 25 items per page, with offsets counted in items; this one object feeds both the
        // paginate call and the pageSize given to the collection resource.
        PAGING = new PaginationMetadataImpl(25L, PaginationStrategy.ITEM_OFFSET);
    }
}
