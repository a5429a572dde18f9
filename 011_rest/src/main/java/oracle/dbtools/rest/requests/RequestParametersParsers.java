package oracle.dbtools.rest.requests;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Gives builders of {@link RequestParametersParser}s.
 */
@Provides
public class RequestParametersParsers
{
    @Inject
    public RequestParametersParsers(JSONStreams json, ClauseBuilder filters, JDBCPagination pagination)
    {
        // The dependencies are gathered once and shared by every builder made here.
        this.deps = new RequestParametersParserImpl.Dependencies(json, filters, pagination);
    }

    /**
     * @return a builder of a parser with no mapped headers, aliases or types
     */
    public RequestParametersParser.Builder builder()
    {
        // Each call gives a fresh builder, so settings given to one never reach another.
        return new RequestParametersParserImpl.Builder(deps);
    }

    private final RequestParametersParserImpl.Dependencies deps;
}
