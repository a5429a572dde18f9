package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * A catalog listing: a GET runs the subclass's query, limited to the requested page, and writes
 * the rows as a JSON collection. The time taken is measured by the given timer.
 */
public abstract class CatalogServletBase extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final transient JDBCCollectionResource collection;

    private final transient JDBCPagination pagination;

    private final transient PaginationMetadata paging;

    private final transient ExecutionTimer timer;

    /**
     * @param timer measures each listing
     * @param pagination limits the query to a page and tracks the page
     * @param paging the page size and kind of paging of the listing
     * @param collection writes the rows
     */
    protected CatalogServletBase(final ExecutionTimer timer, final JDBCPagination pagination,
            final PaginationMetadata paging, final JDBCCollectionResource collection)
    {
        this.timer = timer;
        this.pagination = pagination;
        this.paging = paging;
        this.collection = collection;
    }

    /**
     * @return the query of the listing, made paginated with the {@link JDBCPagination} given to the
     *         constructor; its page binds are set by this class
     * @throws SQLException if the query cannot be made
     */
    protected abstract BindableQuery collectionQuery() throws SQLException;

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        // Started before the try so that the finally always stops it, also when pagination or the
        // query fails.
        final ExecutionTiming timing = this.timer.start();
        BindableQuery query = null;
        ResultSet rs = null;
        try
        {
            // The page state is taken before the query runs and is later given to generate along
            // with the rows.
            final PaginationState state = this.pagination.startPagination(request, this.paging);
            query = this.collectionQuery();
            // The page binds are set after collectionQuery returns and before execution, because
            // the subclass leaves them unset.
            query.bind(this.pagination.paginationParameters(this.paging, request));
            rs = query.executeQuery();
            // Set before generate writes anything, since headers can no longer change once the
            // response is committed.
            response.setContentType(ContentTypes.JSON.mediaType());
            this.collection.generate(request, response, rs, state);
        }
        catch (final SQLException e)
        {
            // A SQLException is replaced by what handle returns. IOException and ServletException
            // pass through unchanged.
            throw JDBCServletResponseExceptions.handle(e);
        }
        finally
        {
            // The result set is closed before the query. Either may still be null if an earlier
            // step threw.
            Closeables.close(rs, query);
            timing.stop();
        }
    }
}
