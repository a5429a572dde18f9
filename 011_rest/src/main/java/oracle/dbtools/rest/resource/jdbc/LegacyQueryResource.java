package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Writes the rows of a query as a JSON collection:
 * {@code {"items":[...],"hasMore":...,"limit":...,"offset":...,"count":...,"links":[...]}}.
 * The result set is expected to start at the requested page (the query is paginated in SQL) and to
 * hold one row more than the page when a further page exists. Columns aliased {@code $rel} become
 * links of their item.
 */
@Provides
public class LegacyQueryResource
{
    @Inject
    LegacyQueryResource(Log log, JSONStreams json, ResultSets resultSets)
    {
        this.log = log;
        this.json = json;
        this.resultSets = new LegacyResultSets(resultSets);
    }

    /**
     * @param request the request
     * @param response the response to write
     * @param rs the rows, read to the end of the page
     * @param state the paging state of the request
     */
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
        throws IOException, SQLException
    {
        UriRequest uri = UriRequest.uriRequest(request);
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter writer = json.jsonWriter(response.getWriter());
        LegacyJSONWriter items = new LegacyJSONWriter(log, writer, uri, resultSets);

        writer.startObject();
        writer.propertyName("items");
        writer.startArray();
        // Positions count from the requested offset because the result set already starts at that
        // page.
        long position = state.offset();
        long count = 0;
        boolean hasMore = false;
        // Reading stops when the state reports the page is finished or the rows run out. The extra
        // row past the page is never written.
        while (!state.finished() && rs.next())
        {
            if (state.showItem(position))
            {
                items.writeItem(rs, Collections.<String>emptySet(), null);
                ++count;
                ++position;
            }
            else
            {
                // A row the state does not show means a further page exists.
                hasMore = true;
            }
        }
        writer.endArray();
        writer.propertyName("hasMore");
        writer.value(hasMore);
        // When the limit is zero or below, there is no paging, so limit and offset are left out.
        if (state.limit() > 0)
        {
            writer.propertyName("limit");
            // One less than the state's limit is written.
            writer.value(state.limit() - 1);
            writer.propertyName("offset");
            writer.value(state.offset());
        }
        writer.propertyName("count");
        writer.value(count);
        writer.propertyName("links");
        writer.startArray();
        // Each link is written only when its href is non-null, so a missing neighbour page simply
        // drops its rel.
        link(writer, "self", uri.getAbsoluteLocation());
        link(writer, "first", state.first());
        link(writer, "next", state.next());
        link(writer, "prev", state.previous());
        writer.endArray();
        writer.endObject();
        writer.flush();
    }

    /**
     * Writes one {"rel":...,"href":...} object, or nothing when href is null.
     */
    private static void link(JSONWriter writer, String rel, String href)
    {
        if (href != null)
        {
            writer.startObject();
            writer.property("rel", rel);
            writer.property("href", href);
            writer.endObject();
        }
    }

    private final JSONStreams json;
    private final Log log;
    private final LegacyResultSets resultSets;
}
