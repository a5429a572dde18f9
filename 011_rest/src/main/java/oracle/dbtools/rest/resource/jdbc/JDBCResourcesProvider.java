/*
 * Turns a handler's metadata and an HTTP request into JDBC statements that are bound and ready to
 * run on the injected connection. For a query, the handler text may be narrowed by the q filter;
 * then its inbound parameters are declared, pagination is applied, and bind values are picked from
 * the parsed request. A call follows the same path without filter or paging, and it also declares
 * outbound parameters. After a call, outboundParameters maps each OUT or INOUT result to its
 * client-facing name. If binding fails, the statement is closed before the error is rethrown.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.rest.requests.RequestBodyParsing;
import oracle.dbtools.rest.requests.RequestParametersParser;
import oracle.dbtools.rest.requests.RequestParametersParsers;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * {@link JDBCResources} on the connection of the current request. The handler's SQL is declared
 * with the handler's parameters, and the bind values are read from the request by a
 * {@link RequestParametersParser}: URI parameters and body fields are matched by the names the
 * parameters are known by in the request, headers by their header names.
 */
@Provides
public class JDBCResourcesProvider implements JDBCResources
{
    /**
     * The values of the outbound parameters of a call, keyed by the names the client knows the
     * parameters by, in the order of the handler's parameters.
     */
    public static class CallResults implements ParameterResult
    {
        /**
         * Wraps the given map in an unmodifiable view rather than copying it, so the caller must
         * not change the map afterwards.
         */
        CallResults(Map<String, Object> parameters)
        {
            this.parameters = Collections.unmodifiableMap(parameters);
        }

        @Override
        public Map<String, Object> parameters()
        {
            return parameters;
        }

        @Override
        public String toString()
        {
            return "CallResults " + parameters;
        }

        private final Map<String, Object> parameters;
    }

    /**
     * Every collaborator is injected. All statements are prepared on the one connection, and this
     * class never closes or commits it.
     */
    @Inject
    JDBCResourcesProvider(Connection conn, Statements stmts, JDBCStatements jdbc, RequestParametersParsers parsers,
        ClauseBuilder filters, JDBCPagination pagination, Dependencies dependencies)
    {
        this.conn = conn;
        this.stmts = stmts;
        this.jdbc = jdbc;
        this.parsers = parsers;
        this.filters = filters;
        this.pagination = pagination;
        this.dependencies = dependencies;
    }

    @Override
    public BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request)
        throws SQLException, IOException
    {
        // A handler without text content fails with a 500 before any request data is read.
        String sql = text(metadata);
        String filter = request.getParameter(FILTER_PARAMETER);
        String filtered = sql;
        if (filter != null)
        {
            try
            {
                // The filter is applied to the raw handler SQL before parameters are declared and
                // before pagination wraps it, so paging limits the filtered rows rather than
                // filtering a single page.
                filtered = filters.filterQuery(sql, filter).sql();
            }
            catch (FilterSyntaxException e)
            {
                // A malformed filter expression becomes a 400 whose reason is keyed by q.
                throw new BadRequestException(e, Reason.reasons(FILTER_PARAMETER, e));
            }
        }
        Statement.Builder builder = stmts.query().append(filtered);
        // With false, OUT parameters are skipped and INOUT ones are declared as IN.
        declare(builder, metadata, false);
        PaginationMetadata paging = metadata.pagination();
        Statement stmt = pagination.paginate(builder.build(), paging);
        // Binds are matched against the statement returned by paginate, not the one built above.
        // The parser is given the unfiltered handler SQL and the same paging metadata.
        Map<String, Object> binds = binds(stmt, parameters(parser(metadata, sql, paging), request));
        // If binding throws, bound closes the prepared query before the error propagates.
        return bound(jdbc.query(conn, stmt), binds);
    }

    @Override
    public BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request)
        throws SQLException, IOException
    {
        // A call gets neither the q filter nor pagination.
        Statement.Builder builder = stmts.call().append(text(metadata));
        // With true, parameters keep their declared access, so OUT and INOUT ones are registered
        // on the call.
        declare(builder, metadata, true);
        Statement stmt = builder.build();
        Map<String, Object> binds = binds(stmt, parameters(parser(metadata, null, null), request));
        return bound(jdbc.call(conn, stmt), binds);
    }

    @Override
    public CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results)
        throws SQLException
    {
        Map<String, Object> values = new LinkedHashMap<>();
        // Walking the parameters in handler order makes the LinkedHashMap keep that order.
        for (ResourceGeneratorParameter parameter : metadata.parameters())
        {
            if (isOutbound(parameter.access()))
            {
                // A declared outbound parameter with no result is reported as a server error
                // (500), not a client error.
                if (!results.containsKey(parameter.name()))
                {
                    throw new InternalServerException(Reason.reason("resource.generator.outbound",
                        ResourceGeneratorMessages.from(ResourceGeneratorMessages.ERROR_OUTBOUND_PARAMETER,
                            parameter.name())));
                }
                // Results are looked up by bind name but stored under the alias. For example, if
                // getAlias fails and P_ID has aliasing id, the entry is id mapped to the result
                // for P_ID.
                values.put(alias(metadata, parameter), results.get(parameter.name()));
            }
        }
        return new CallResults(values);
    }

    /**
     * Asks each {@link JDBCResource}, in priority order, for the metadata of the handler.
     *
     * @throws NotFoundException if none serves the handler
     */
    @Override
    public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen)
    {
        // The first non-null metadata wins, and later sources are not asked.
        for (Map.Entry<?, JDBCResource> resource : dependencies.providersByConstraint(JDBCResource.class))
        {
            ResourceGeneratorMetadata metadata = resource.getValue().generatorMetadata(chosen);
            if (metadata != null)
            {
                return metadata;
            }
        }
        // No source claimed the handler, so the response is a 404 with no reason.
        throw new NotFoundException();
    }

    /**
     * Binds the values to a statement, closing the statement if binding fails.
     */
    private static <T extends Bindable & AutoCloseable> T bound(T statement, Map<String, Object> binds)
        throws SQLException
    {
        try
        {
            statement.bind(binds);
        }
        catch (SQLException | RuntimeException e)
        {
            // Runtime exceptions are caught too, so a partly bound statement is closed whatever
            // fails; the original exception is then rethrown unchanged.
            Closeables.close(statement);
            throw e;
        }
        return statement;
    }

    private static String text(ResourceGeneratorMetadata metadata)
    {
        ResourceHandlerContent content = metadata.content();
        // Missing content, another content kind, or null text gives a 500; blank text is not
        // rejected here.
        if (content == null || content.contentKind() != ResourceHandlerContent.ContentKind.TEXT
            || content.text() == null)
        {
            throw new InternalServerException(Reason.reason("resource.generator.source",
                ResourceGeneratorMessages.from(ResourceGeneratorMessages.NoStatementFound)));
        }
        return content.text();
    }

    /**
     * Declares the handler's parameters on the statement. A query takes only inbound parameters.
     */
    private static void declare(Statement.Builder builder, ResourceGeneratorMetadata metadata, boolean call)
    {
        for (ResourceGeneratorParameter parameter : metadata.parameters())
        {
            // A parameter with no access is treated as IN.
            ParameterAccess access = parameter.access() == null ? ParameterAccess.IN : parameter.access();
            if (!call && access == ParameterAccess.OUT)
            {
                continue;
            }
            // For a query, INOUT is downgraded, so INOUT P_X is declared as IN P_X.
            if (!call)
            {
                access = ParameterAccess.IN;
            }
            if (parameter.datatype() != null)
            {
                // A database type, when present, takes precedence over the Java type.
                builder.parameter(parameter.name(), parameter.datatype(), access);
            }
            else
            {
                builder.parameter(parameter.name(), bindType(parameter.type()), access);
            }
        }
    }

    /**
     * The type a parameter is bound as; types the statement cannot bind directly are bound as text.
     */
    private static Class<?> bindType(Class<?> type)
    {
        // Null and Object become String. Convertible types, ResultSet, RowId, InputStream and
        // Reader, including their subtypes, are kept as they are. Everything else becomes String:
        // Integer stays Integer, while java.util.Date becomes String because Timestamp is matched
        // by exact class.
        if (type == null || type == Object.class || isConvertible(type) || java.sql.ResultSet.class.isAssignableFrom(type)
            || java.sql.RowId.class.isAssignableFrom(type) || java.io.InputStream.class.isAssignableFrom(type)
            || java.io.Reader.class.isAssignableFrom(type))
        {
            return type == null || type == Object.class ? String.class : type;
        }
        return String.class;
    }

    private RequestParametersParser parser(ResourceGeneratorMetadata metadata, String filterStatement,
        PaginationMetadata paging)
    {
        // The body is parsed automatically, so body fields can supply bind values alongside URI
        // parameters.
        RequestParametersParser.Builder builder = parsers.builder().requestBodyParsing(RequestBodyParsing.AUTOMATIC);
        if (metadata.pattern() != null)
        {
            builder.pattern(metadata.pattern());
        }
        if (filterStatement != null)
        {
            builder.filterStatement(filterStatement);
        }
        if (paging != null)
        {
            builder.pagination(paging);
        }
        Map<String, DataType> databaseTypes = new LinkedHashMap<>();
        for (ResourceGeneratorParameter parameter : metadata.parameters())
        {
            // requestName is the name the client uses, and parameter.name() is the bind name.
            String requestName = parameter.aliasing() == null ? parameter.name() : parameter.aliasing();
            // Header parameters stay out of the database type map even when they have a datatype,
            // so the JSON body handler does not type a body field that shares their name.
            if (parameter.datatype() != null && parameter.kind() != ResourceGeneratorParameter.Kind.HEADER)
            {
                databaseTypes.put(requestName, parameter.datatype());
            }
            if (parameter.kind() == ResourceGeneratorParameter.Kind.HEADER)
            {
                // OUT headers take no request value. IN, INOUT and null-access headers are read
                // from the header named requestName and stored under the bind name.
                if (parameter.access() != ParameterAccess.OUT)
                {
                    builder.header(requestName, parameter.name());
                }
            }
            else if (!requestName.equals(parameter.name()))
            {
                // A non-header parameter whose client name differs gets an alias, so its value is
                // reported under the bind name; for example, id in the request fills P_ID.
                builder.uriAliasing(requestName, parameter.name());
            }
            // Java conversion is registered only when there is no database type and the type is
            // one that text converts to, keyed by bind name.
            if (parameter.datatype() == null && isConvertible(parameter.type()))
            {
                builder.parameterType(parameter.name(), parameter.type());
            }
        }
        if (!databaseTypes.isEmpty())
        {
            // JSON body values of parameters with a database type are read as values of that type
            builder.add(JSONDBUnmarshalEventHandlerImpl.builder().dataTypeMap(databaseTypes));
        }
        return builder.build();
    }

    /**
     * Reads the request's parameters; a value that cannot be converted to its declared type is the
     * client's error.
     */
    private static MultiMap<String, ?> parameters(RequestParametersParser parser, HttpServletRequest request)
        throws IOException
    {
        try
        {
            return parser.parameters(request);
        }
        catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException is turned into a 400 keyed by parameters; an
            // IOException from reading the body propagates as is.
            throw new BadRequestException(e, Reason.reasons("parameters", e));
        }
    }

    /**
     * Picks the value of each of the statement's parameters from the request's parameters, by exact
     * name or else ignoring case. Parameters the request has no value for are left unbound.
     */
    private static Map<String, Object> binds(Statement stmt, MultiMap<String, ?> parameters)
    {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> valuesIgnoringCase = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : parameters.entries())
        {
            // The first value seen for a key wins in both maps, so a multi-valued parameter
            // contributes only its first value.
            if (!values.containsKey(entry.getKey()))
            {
                values.put(entry.getKey(), entry.getValue());
            }
            // Folding with Locale.ROOT keeps the upper-casing independent of the server's default
            // locale.
            String folded = entry.getKey().toUpperCase(Locale.ROOT);
            if (!valuesIgnoringCase.containsKey(folded))
            {
                valuesIgnoringCase.put(folded, entry.getValue());
            }
        }
        Map<String, Object> binds = new LinkedHashMap<>();
        // Iterating the statement yields its declared parameter names, so request parameters it
        // does not declare are dropped.
        for (String name : stmt)
        {
            String folded = name.toUpperCase(Locale.ROOT);
            if (values.containsKey(name) || valuesIgnoringCase.containsKey(folded))
            {
                // An exact match beats a case-insensitive one. With id=1 then ID=2 in the request,
                // the statement parameter ID binds 2, while Id binds 1, the first entry folded to
                // ID.
                Object value = values.containsKey(name) ? values.get(name) : valuesIgnoringCase.get(folded);
                DataType datatype = stmt.parameter(name).datatype();
                // A value that is already a DataValue is not converted again.
                if (datatype != null && !(value instanceof DataValue))
                {
                    // parameters with a database type are bound as values of that type
                    value = datatype.getDataValue(value);
                }
                // A parameter that is present with a null value is still bound, as null.
                binds.put(name, value);
            }
        }
        return binds;
    }

    private static String alias(ResourceGeneratorMetadata metadata, ResourceGeneratorParameter parameter)
    {
        try
        {
            // The metadata's alias is preferred; if it rejects the parameter, the fallback is the
            // parameter's aliasing, then its bind name.
            return metadata.getAlias(parameter);
        }
        catch (IllegalArgumentException e)
        {
            return parameter.aliasing() == null ? parameter.name() : parameter.aliasing();
        }
    }

    private static boolean isOutbound(ParameterAccess access)
    {
        // Null and IN access are not outbound.
        return access == ParameterAccess.OUT || access == ParameterAccess.INOUT;
    }

    /**
     * @return true for the types request values (text) are converted to
     */
    private static boolean isConvertible(Class<?> type)
    {
        // Number subclasses are accepted by assignability, but Boolean and Timestamp only by exact
        // class.
        return type != null && (type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
            || type == Timestamp.class);
    }

    /**
     * The name of the request parameter that carries the filter expression, also used as the
     * reason key for filter errors.
     */
    private static final String FILTER_PARAMETER = "q";

    private final Connection conn;
    private final Dependencies dependencies;
    private final ClauseBuilder filters;
    private final JDBCStatements jdbc;
    private final JDBCPagination pagination;
    private final RequestParametersParsers parsers;
    private final Statements stmts;
}
