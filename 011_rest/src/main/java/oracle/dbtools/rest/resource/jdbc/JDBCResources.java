package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Prepares the SQL of resource handlers on the connection of the current request, with their bind
 * parameters filled from the request.
 */
public interface JDBCResources
{
    /**
     * Prepares the query of a handler. The query is narrowed by the request's {@code q} filter and
     * limited to the requested page when the handler is paginated.
     *
     * @param metadata the handler
     * @param request the request whose URI, headers and body give the bind values
     * @return the query, ready to run
     */
    BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request)
        throws SQLException, IOException;

    /**
     * Prepares the PL/SQL block or DML statement of a handler.
     *
     * @param metadata the handler
     * @param request the request whose URI, headers and body give the bind values
     * @return the call, ready to run
     */
    BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request)
        throws SQLException, IOException;

    /**
     * @param metadata the handler that was called
     * @param results the results of the call
     * @return the values of the handler's outbound parameters
     */
    JDBCResourcesProvider.CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results)
        throws SQLException;

    /**
     * @param chosen a handler of a database defined module
     * @return its full metadata
     */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen);
}
