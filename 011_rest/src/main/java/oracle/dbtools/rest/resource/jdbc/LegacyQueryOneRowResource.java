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

/**
 * Writes the first row of a query as a JSON object; a query with no rows gives 404. Columns aliased
 * {@code $rel} become links of the object.
 */
@Provides
public class LegacyQueryOneRowResource
{
    @Inject
    LegacyQueryOneRowResource(Log log, JSONStreams json, ResultSets resultSets)
    {
        this.log = log;
        this.json = json;
        this.resultSets = new LegacyResultSets(resultSets);
    }

    /**
     * @param request the request
     * @param response the response to write
     * @param rs the rows; only the first is written
     * @throws JDBCItemDoesNotExistException if there is no row
     */
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs)
        throws IOException, SQLException
    {
        // The row is checked before the content type is set or the writer is opened, so a missing
        // item becomes a 404 before any body is written.
        if (!rs.next())
        {
            throw new JDBCItemDoesNotExistException();
        }
        UriRequest uri = UriRequest.uriRequest(request);
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter writer = json.jsonWriter(response.getWriter());
        // Only the current row is written; any further rows stay unread. No columns are ignored
        // and no extra links are added.
        new LegacyJSONWriter(log, writer, uri, resultSets).writeItem(rs, Collections.<String>emptySet(), null);
        // The flush is needed because the JSON writer may buffer output that the servlet writer
        // has not yet received.
        writer.flush();
    }

    private final JSONStreams json;
    private final Log log;
    private final LegacyResultSets resultSets;
}
