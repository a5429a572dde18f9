/*
 * Collects the parameters for one servlet request into a single multimap. parameters() gathers
 * them in this order: URI values (from a route pattern match or, without a pattern, the query
 * string), mapped headers, the remote user, body fields for non-read methods, filter bind values
 * from the q parameter, and pagination values. It then converts each value whose name has a
 * registered type. URI and body field names pass through the same alias map. The parser holds only
 * final configuration; the nested Builder assembles it, and modify() seeds a new Builder from an
 * existing parser.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Default implementation of {@link RequestParametersParser}.
 */
public class RequestParametersParserImpl implements RequestParametersParser {
  
  /**
   * Builds its own JSONPayload from a new JSONStreamsProvider, so the configured parameter handler
   * builders take part in JSON body parsing.
   */
  private RequestParametersParserImpl(Dependencies deps, RoutePattern pattern, Map<String,String> headers, Map<String,String> uriAliasing, Map<String,Class<?>> parameterTypes, RequestBodyParsing requestBodyParsing, String filterStmt, PaginationMetadata pagination,  ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
	  this.deps        = deps;
    this.pattern     = pattern;
    this.headers     = headers;
    this.parameterTypes = parameterTypes;
    this.requestBodyParsing = requestBodyParsing;
    this.filterStmt  = filterStmt;
    this.pagination  = pagination;
    this.JSON        = new JSONPayload(new JSONStreamsProvider(), Immutables.maps(), parameterHandlerBuilders);
    this.uriAliasing = uriAliasing;
  }
  
  @Override
  public Builder modify() {
    // Returns a builder seeded from this parser's settings; this parser's fields are final, so
    // later changes go only into the parser that builder builds.
    return new Builder(this);
  }
  
  @Override
  public MultiMap<String,?> parameters(HttpServletRequest request) throws IOException {
    
    ImmutableMultiMap.Builder<String,Object> parameters = Immutables.multiMaps().builder();
    MultiMap<String,?> uriParameters = uriParameters(request);
    parameters.add(uriParameters);
    MultiMap<String,?> headerParameters = headerParameters(request);
    parameters.add(headerParameters);
    
    // The servlet API returns null for unauthenticated requests, so anonymous requests get no
    // current-user parameter.
    String currentUser = request.getRemoteUser();
    if (currentUser != null) {
      parameters.add(ImplicitParameter.CURRENT_USER.parameterName(), currentUser);
    }
    
    // The body is parsed only for methods that HttpMethod.isRead does not class as reads, so read
    // requests never have their input stream consumed here.
    if (!isRead(request)) {
      MultiMap<String,?> bodyParameters = bodyParameters(request);
      parameters.add(bodyParameters);
    }
    
    Map<String,?> filterParameters = filterParameters(request);
    parameters.add(filterParameters);
    Map<String,?> paginationParameters = paginationParameters(request);
    parameters.add(paginationParameters);
    
    // Coercion runs on the merged map, so a registered type applies to a name whichever source
    // supplied it.
    return coerceTypes(parameters.build());
    
  }
  
  @Override
  public Class<?> parameterType(String parameterName) {
	  // Null when no type was registered for the name, and coerceTypes then keeps the value
	  // unchanged.
	  return parameterTypes.get(parameterName);
  }
    
  private MultiMap<String,?> bodyParameters(HttpServletRequest request) throws IOException {
    
    ImmutableMultiMap.Builder<String,Object> parameters = Immutables.multiMaps().builder();
    boolean isForm = isFormData(request);
    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
    boolean isJson = isJson(request);
    
    Map<String,Object> bodyBinds = null;
    Map<String,Object> fields = Immutables.maps().empty();
    // Only one branch runs. Form and JSON bodies become fields only in AUTOMATIC mode, while
    // multipart is handled in any mode.
    if(isForm && requestBodyParsing == RequestBodyParsing.AUTOMATIC) {
      fields = formFields(request);
    } else if(isJson && requestBodyParsing == RequestBodyParsing.AUTOMATIC) {
      fields = jsonPayload(request);
    } else if (isMultipart) {
      try {
        // LinkedHashMap keeps part order; a repeated field name keeps its first position but takes
        // its last value.
        Map<String,Object> multipartFields = new LinkedHashMap<String,Object>();
        FileItemIterator iter = fileUpload(request);
        while (iter.hasNext()) {
          final FileItemStream upload = iter.next();
          // The first non-form part is handed to requestBodyParsing.bind and ends the scan, so
          // form fields after it are not collected.
          if (!upload.isFormField()) {
            bodyBinds = requestBodyParsing.bind(upload);
            break;
          } else {
            String name = upload.getFieldName();
            String value = null;
            InputStream text = null;
            try {
              text = upload.openStream();
              value = StreamCopy.string(text);
            } finally {
              // Closed even if reading fails, before the next part is requested.
              Closeables.close(text);
            }
            if (value != null) {
              multipartFields.put(name, value);
            }
          }
        }
        fields = multipartFields;
      } catch (FileUploadException e) {
        throw new BadRequestException(e);
      }
    } else {
      // Any other body is bound whole by the parsing strategy. For example, a JSON POST in a mode
      // other than AUTOMATIC yields no fields and reaches this line, because its content type is
      // not multipart.
      bodyBinds = requestBodyParsing.bind(request);
    }
    for (Map.Entry<String,Object> field : fields.entrySet()) {
      String fieldName = field.getKey();
      // If there is some aliasing for this field then store the parameter
      // using an aliased name
      String paramName = uriAliasing.get(fieldName);
      // For example, with the alias id to emp_id, a body field id is stored as emp_id; names
      // without an alias pass through unchanged.
      parameters.add(paramName != null ? paramName : fieldName, field.getValue());
    }
    // Recorded whenever the body is examined, even when no fields or binds result; the servlet API
    // gives null when the request has no content type.
    parameters.set(ImplicitParameter.CONTENT_TYPE.parameterName(), request.getContentType());
    // Binds from the parsing strategy are applied after the fields with set rather than add, and
    // they skip the alias map.
    if (bodyBinds != null) {
      for (Map.Entry<String, Object> bind : bodyBinds.entrySet()) {
        parameters.set(bind.getKey(), bind.getValue());
      }
    }
    
    return parameters.build();
    
  }
  
  private MultiMap<String,?> coerceTypes(ImmutableMultiMap<String,Object> parameters) {
    ImmutableMultiMap.Builder<String,Object> coerced = Immutables.multiMaps().builder();
    // Each entry is visited on its own, so every value under a repeated name is converted.
    for (Map.Entry<String, Object> entry : parameters.entries()) {
      String name = entry.getKey();
      Object value = entry.getValue();
      Class<?> type = parameterType(name);
      if (type != null) {
        // For example, after parameterType("limit", Integer.class), every value under limit goes
        // through PrimitiveTypes.valueOf with Integer.class.
        value = PrimitiveTypes.valueOf(value, type);
      }
      coerced.add(name,value);
    }
    return coerced.build();
  }
  
  private FileItemIterator fileUpload(HttpServletRequest request) throws IOException {
    try {
      // The no-argument ServletFileUpload with getItemIterator is the streaming form, so parts are
      // read one at a time through the iterator.
      ServletFileUpload upload = new ServletFileUpload();
      return upload.getItemIterator(request);
    } catch (FileUploadException e) {
      // Wrapped as IOException here, while bodyParameters turns a FileUploadException thrown
      // during iteration into a bad request.
      throw new IOException(e);
    }
  }
  
  private Map<String,?> filterParameters(HttpServletRequest request) {
    Map<String,Object> filterParameters = Immutables.maps().empty();
    String jsonFilter = request.getParameter("q");
    // Filtering needs both the q parameter and a configured filter statement; without either, no
    // bind values are added.
    if (jsonFilter != null && filterStmt != null) {
      try {
        // The q text is applied to filterStmt, and only the bind values of the resulting query are
        // kept as parameters.
        FilteredSQLQuery filteredQuery = deps.filters.filterQuery(filterStmt, jsonFilter);
        filterParameters = filteredQuery.values();
      } catch (FilterSyntaxException e) {
        // Malformed filter text is reported as a bad request.
        throw new BadRequestException(e);
      }
    }
    return filterParameters;
  }
  
  private Map<String,Object> formFields(HttpServletRequest request) {
    FormFields fields = new FormFields(request);
    ImmutableMap.Builder<String,Object> results = Immutables.maps().builder();
    for (String name : fields) {
      String value = fields.get(name);
      results.add(name, value);
    }
    return results.build();
  }
  
  private MultiMap<String,?> headerParameters(HttpServletRequest request) {
    ImmutableMultiMap.Builder<String,Object> parameters = Immutables.multiMaps().builder();
    // Copy header values to parameters
    for (Map.Entry<String,String> header : headers.entrySet()) {
      String headerName = header.getKey();
      String parameterName = header.getValue();
      // Every value of a repeated header is added under the mapped parameter name, and an absent
      // header adds nothing.
      Enumeration<String> values = request.getHeaders(headerName);
      while (values.hasMoreElements()) {
        String value = values.nextElement();
        parameters.add(parameterName, value);
      }
    }
    return parameters.build();
  }
  
  private boolean isFormData(HttpServletRequest request) {
    ContentType requestContentType = requestContentType(request);
    return ContentTypes.FORM_DATA.matches(requestContentType);
  }
  
  private boolean isJson(HttpServletRequest request) {
    ContentType requestContentType = requestContentType(request);
    return ContentTypes.JSON.matches(requestContentType);
  }

  
  private boolean isRead(HttpServletRequest request) {
    String method = request.getMethod();
    return HttpMethod.isRead(method);
  }
  
  /**
   * Closes the servlet input stream after reading, also when parsing throws; JSONPayload.read
   * closes its own reader separately.
   */
  private Map<String,Object> jsonPayload(HttpServletRequest request) throws IOException {
    ServletInputStream body = request.getInputStream();
    try {
      return JSON.read(body);
    } finally {
      body.close();
    }
  }
  
  private Map<String,Object> paginationParameters(HttpServletRequest request) {
    // No pagination values when pagination is unset or its type is NOT_PAGINATED.
    if (pagination == null || PaginationStrategy.NOT_PAGINATED == pagination.type()) {
      return Immutables.maps().empty();
    } else {
      return deps.pagination.paginationParameters(pagination, request);
    }
  }
  
  private RoutePattern pattern(HttpServletRequest request) {
    // A pattern set on the builder wins. Otherwise the pattern is taken from the dispatch score
    // stored on the request, and only when that score carries one.
    RoutePattern pattern = this.pattern;
    if (pattern == null) {
      DispatchScore score = (DispatchScore)request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
      if (score instanceof HasRoutePattern) {
        pattern = ((HasRoutePattern)score).pattern();
      }
    }
    return pattern;
  }
  
  private ContentType requestContentType(HttpServletRequest request) {
    return ContentType.contentType(request.getContentType());
  }

  private MultiMap<String, ?> uriParameters(HttpServletRequest request) {
    ImmutableMultiMap.Builder<String, Object> parameters = Immutables.multiMaps().builder();
    MultiMap<String, ?> uriParams;
    // Copy URI property values to parameters.
    // Some URI properties may have their name changed.
    RoutePattern pattern = pattern(request);
    // Without any pattern only query-string parameters are used; with one, the parameters of its
    // match against the request are used.
    if (pattern == null) {
      uriParams = UriRequest.uriRequest(request).getQueryParameters();
    } else {
      RoutePatternMatch match = pattern.matches(request);
      uriParams = match.parameters();
    }
    // A null parameter set adds nothing and yields an empty map.
    if (uriParams != null) {
      for (Map.Entry<String, ?> entry : uriParams.entries()) {
        String uriName = entry.getKey();
        // If there is some aliasing for this URI property then store the parameter
        // using an aliased name
        String paramName = uriAliasing.get(uriName);
        parameters.add(paramName != null ? paramName : uriName, entry.getValue());
      }
    }
    return parameters.build();
  }
	
  static class Builder implements RequestParametersParser.Builder {
	  
	Builder(Dependencies deps) {
      this.deps       = deps;
      this.headers    = Immutables.maps().builder();
      this.parameterTypes = Immutables.maps().builder();
      this.parameterHandlerBuilders = Immutables.lists().builder();
      this.uriAliasing   = Immutables.maps().builder();
    }
  
    Builder(RequestParametersParserImpl existing) {
      // Copies the pattern, header mapping, parameter types, parsing mode and URI aliases from the
      // existing parser.
      this(existing.deps);
      this.pattern    = existing.pattern;
      this.headers    .add(existing.headers);
      this.parameterTypes .add(existing.parameterTypes);
      this.parseBody  = existing.requestBodyParsing;
      this.parameterHandlerBuilders = Immutables.lists().builder();
      this.uriAliasing   .add(existing.uriAliasing);
    }
  
	@Override
	public Builder add(JSONParameterUnmarshalEventHandler.Builder parameterHander) {
		// Handler builders keep the order in which they were added and go to the JSONPayload of
		// the built parser.
		parameterHandlerBuilders.add(parameterHander);
    	return this;
	}
	
    @Override
    public RequestParametersParser build() {
      return new RequestParametersParserImpl(deps, pattern, headers.build(), uriAliasing.build(), parameterTypes.build(), parseBody, filterStmt, pagination, parameterHandlerBuilders.build());
    }
    
    @Override
    public Builder filterStatement(String filterStatement) {
      this.filterStmt = filterStatement;
      return this;
    }
    
    @Override
    public Builder header(CharSequence header, String parameterName) {
      // Keyed by the header's string form; every value of that header appears under parameterName.
      headers.add(header.toString(), parameterName);
      return this;
    }
    
    @Override
    public Builder pagination(PaginationMetadata pagination) {
      this.pagination = pagination;
      return this;
    }
    
    @Override
    public Builder parameterType(String parameterName, Class<?> type) {
      parameterTypes.add(parameterName, type);
      return this;
    }
    
    @Override
    public Builder requestBodyParsing(RequestBodyParsing requestBodyParsing) {
      this.parseBody = requestBodyParsing;
      return this;
    }
    
    @Override
    public Builder pattern(RoutePattern pattern) {
      this.pattern = pattern;
      return this;
    }

    @Override
    public Builder uriAliasing(CharSequence uriRequestParameterName, String parameterName) {
    	uriAliasing.add(uriRequestParameterName.toString(), parameterName);
    	return this;
    }
  
    /**
     * Shared with, not copied into, each parser built here and each builder derived from those
     * parsers.
     */
    private final transient Dependencies deps;
    private final ImmutableMap.Builder<String,String> headers;
    private final ImmutableMap.Builder<String,Class<?>> parameterTypes;
    private final ImmutableMap.Builder<String,String> uriAliasing;
    private String filterStmt;
    private RoutePattern pattern;
    private PaginationMetadata pagination;
    private ImmutableList.Builder<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders;
    private RequestBodyParsing parseBody;

  }
  
  /**
   * Holds collaborators passed from builder to parser: the clause builder that applies q filters
   * and the JDBC pagination helper.
   */
  static class Dependencies {
    Dependencies(JSONStreams json, ClauseBuilder filters, JDBCPagination pagination) {
      this.json       = new JSONPayload(json, Immutables.maps());
      this.filters    = filters;
      this.pagination = pagination;
    }
    final JSONPayload   json;
    final ClauseBuilder filters;
    final JDBCPagination pagination;
  }
  
  private final Dependencies deps;
  private final String filterStmt;
  private final Map<String,String> headers;
  /**
   * The reader for JSON request bodies, built per parser with that parser's handler builders.
   */
  private final JSONPayload JSON;
  private final PaginationMetadata pagination;
  private final Map<String,Class<?>> parameterTypes;
  private final RequestBodyParsing requestBodyParsing;
  private final RoutePattern pattern;
  private final Map<String,String> uriAliasing;
  
}
