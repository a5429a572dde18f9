package oracle.dbtools.rest.requests;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * Collects the parameters of a request for binding into a handler's SQL: URI template parameters
 * and query parameters, mapped headers, the current user, the fields of the body, the values of
 * the {@code q} filter and the paging values, each converted to its declared type.
 */
public interface RequestParametersParser
{
    /**
     * @param request the request
     * @return the parameter values by name
     * @throws IOException if the body cannot be read
     * @throws oracle.dbtools.http.errors.BadRequestException if the body or filter is not valid
     */
    MultiMap<String, ?> parameters(HttpServletRequest request) throws IOException;

    /**
     * @param parameterName a parameter name
     * @return the type its values are converted to, or null if it has none
     */
    Class<?> parameterType(String parameterName);

    /**
     * @return a builder starting from this parser's settings
     */
    Builder modify();

    /**
     * Builds a {@link RequestParametersParser}.
     */
    interface Builder
    {
        /**
         * Adds a handler for body properties that need special reading (for example database types).
         */
        Builder add(JSONParameterUnmarshalEventHandler.Builder parameterHandler);

        /**
         * Makes a parser from the settings given so far. Every setter returns this builder so
         * calls chain, for example pattern(p).header("X-Id", "id").parameterType("id",
         * Integer.class).build().
         */
        RequestParametersParser build();

        /**
         * @param filterStatement the query the {@code q} filter narrows; without one the filter is
         *            ignored
         */
        Builder filterStatement(String filterStatement);

        /**
         * Makes the values of a request header the values of a parameter.
         */
        Builder header(CharSequence header, String parameterName);

        /**
         * @param pagination the paging settings; paging values are added for paginated resources
         */
        Builder pagination(PaginationMetadata pagination);

        /**
         * @param type the type the values of the parameter are converted to
         */
        Builder parameterType(String parameterName, Class<?> type);

        /**
         * @param requestBodyParsing how a body that is not a form or JSON is bound
         */
        Builder requestBodyParsing(RequestBodyParsing requestBodyParsing);

        /**
         * @param pattern the route pattern whose parameters are read from the URI; without one the
         *            pattern of the request's dispatch score is used, else the query parameters
         */
        Builder pattern(RoutePattern pattern);

        /**
         * Gives the URI parameter or body field of the first name to the parameter of the second.
         */
        Builder uriAliasing(CharSequence uriRequestParameterName, String parameterName);
    }
}
