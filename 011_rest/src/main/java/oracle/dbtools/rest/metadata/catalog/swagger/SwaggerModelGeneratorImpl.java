package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.URITemplatePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.SwaggerURIParameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Transforms a JDBC reseultset with all the necessary Swagger metadata into an object representation containing only what's needed for Swagger:
 * No PL/SQL blocks for insight only used by the runtime, for example.
 */
@Provides
public class SwaggerModelGeneratorImpl implements SwaggerModelGenerator {

    private final Connection conn;
    private final JDBCStatements jdbc;
    private final JSONStreams json;


    private final Statements stmts;
    private final Statement moduleMeta;
    private  final Statement autoRestMeta;

    private final ResourceModulePatterns routes;

    private final BindExtractor bindExtractor;

    // Driven off explicit metadata
    private static final String MODULE_META = "select m.id module_id, m.name, m.uri_prefix, m.comments, m.status," +
            "t.uri_template, t.priority, t.etag_type, t.etag_query, t.comments template_comments," +
            "h.id handler_id, h.source_type, h.method, h.mimes_allowed, h.comments handler_comments, h.source, "+
            "cursor (select p.name, p.bind_variable_name, p.source_type, p.access_method, p.param_type, p.comments parameter_comments from user_ords_parameters p where p.handler_id = h.id) params " +
            "from user_ords_handlers h, user_ords_modules m, user_ords_templates t where " +
            " h.template_id = t.id and m.id = t.module_id and  " +
            " m.status = 'PUBLISHED' and m.uri_prefix = :uri_prefix order by m.id, t.id";

    private static final String AUTO_REST_META =
            "select s.*, "+
                    "CURSOR("+
                    " select m.\"PARSING_MEMBER\", m.\"MEMBER_ALIAS\", m.\"TYPE\", m.\"VISIBLE\", m.\"ORDER\""+
                    " from user_ords_obj_members m where m.object_id = s.module_id order by m.\"ORDER\") params "+
            " from user_ords_services s WHERE s.base_path like :uri_prefix";

    @Inject
    @SuppressWarnings("unchecked")
    public SwaggerModelGeneratorImpl(@Named("ords")
                                     Connection conn,
                                     JDBCStatements jdbc,
                                     Statements stmts,
                                     JSONStreams json,
                                     ResourceModulePatterns routes,
                                     BindExtractor bindExtractor) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.moduleMeta = stmts.query()
                .append(MODULE_META)
                .parameter("name", String.class)
                .build();
        this.autoRestMeta =  stmts.query()
                .append(AUTO_REST_META)
                .parameter("name", String.class)
                .build();
        this.json = json;
        this.routes = routes;
        this.bindExtractor = bindExtractor;
    }

    public SwaggerModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json){
        this.conn = null;
        this.jdbc = null;
        this.stmts = null;
        this.moduleMeta = null;
        this.autoRestMeta = null;
        this.json = json;
        this.routes = routes;
        this.bindExtractor = new BindExtractorImpl();
    }

    /*
    * Handle the actual swagger requests
    * */
    @Override
    public void handleSwaggerMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {

        String modulePrefix = path;
        BindableQuery query = null;
        ResultSet rs = null;

        try {
            query = jdbc.query(conn, moduleMeta);
            ImmutableMap<String, Object> parameters = Immutables.maps().builder().
                    add("uri_prefix", modulePrefix).build();
            query.bind(parameters);
            rs = query.executeQuery();

            if (rs.next()){
                // Module Metadata found
                generateOpenAPI(request, response, rs);
            } else {
                // No Module Metadata found - look for auto-REST enabled objects
                Closeables.close(rs, query);
                query = jdbc.query(conn, autoRestMeta);
                ImmutableMap<String, Object> autoRESTparameters = Immutables.maps().builder().
                        add("uri_prefix", modulePrefix).build();
                query.bind(autoRESTparameters);
                rs = query.executeQuery();
                generateAutoRESTOpenAPI(request, response, rs);
            }
        } catch (SQLException e) {
            throw new InternalServerException(e);
        } finally {
            Closeables.close(rs, query);
        }
    }

    public void generateOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) {

        Module module = null;
        ResultSet paramsRs = null; // Placeholder used when fetching nested ResultSets
        try {
            // A do-while is used because the caller already moved to the first row with rs.next().
            // A plain while loop would skip that row. Rows are expected ordered by module id and
            // template id, which the ORDER BY in MODULE_META guarantees.
            do { // One time around actual per module assumes data sorted by module id.  One time around the ResultSet per template

                // Module-level columns are read from the first row only. The query filters on a
                // single uri_prefix, so every row is expected to carry the same module.
                if (module == null) {
                    module = new Module();
                    module.name = rs.getString("name");
                    module.prefix = rs.getString("uri_prefix");
                    module.comments = rs.getString("comments");
                    module.status = rs.getString("status");
                }

                String tentativeTemplatePath = rs.getString("uri_template"); // Can be null if a module with no templates
                if ((tentativeTemplatePath != null)) {
                    // Each row is one handler, so a template repeats across rows. It is created
                    // only the first time its path is seen, and its priority, etag and comment
                    // come from that first row.
                    if (module.getTemplates().get(tentativeTemplatePath) == null) {
                        Template template = new Template();
                        template.uriTemplate = tentativeTemplatePath;
                        template.priority = rs.getInt("priority");
                        template.etagType = rs.getString("etag_type");
                        template.etagQuery = rs.getString("etag_query");
                        template.comments = rs.getString("template_comments");
                        module.getTemplates().put(tentativeTemplatePath, template); // Add the Template to the module's Template collection
                    }

                }
                if (tentativeTemplatePath != null) {
                    Template template = module.getTemplates().get(tentativeTemplatePath);

                    Handler handler = new Handler();
                    handler.id = rs.getInt("handler_id");
                    handler.method = rs.getString("method");
                    handler.mimesAllowed = rs.getString("mimes_allowed");
                    handler.comments = rs.getString("handler_comments");
                    handler.sourceType = rs.getString("source_type");
                    // Set the OpenAPI mimesAllowed based on the sourceType?

                    Clob clob = null;
                    try {
                        StringBuilder ce = new StringBuilder();
                        clob = rs.getClob("source"); // this is the CLOB for the Handler
                        Reader stream = clob.getCharacterStream();
                        StreamCopy.drain(stream, ce); // Swallow the stream and write it to StringBuilder
                        handler.source = ce.toString();
                    } catch (SQLException e) {
                        throw e;
                    } finally {
                        if (clob != null) {
                            clob.free();
                        }
                    }

                    template.handlers.add(handler); // Add the Handler to the Template
                    try {
                        // paramsRs is cleared before each fetch. If getObject fails, the finally
                        // block then closes nothing, instead of closing the previous row's cursor
                        // again.
                        paramsRs = null;
                        // params is the nested CURSOR column of MODULE_META. The driver returns it
                        // as a ResultSet that must be closed separately from rs.
                        paramsRs = (ResultSet) rs.getObject("params");
                        while (paramsRs.next()) {
                            Parameter param = new Parameter();
                            param.name = paramsRs.getString("name");
                            param.bindName = paramsRs.getString("bind_variable_name");
                            param.sourceType = paramsRs.getString("source_type");
                            param.paramType = paramsRs.getString("param_type");
                            param.accessMethod = paramsRs.getString("access_method"); // Can be null or the string OUT
                            param.comments = paramsRs.getString("parameter_comments");
                            // order is the insertion index. A repeated bind name overwrites the
                            // earlier entry in the map, but it still takes the current size as its
                            // order.
                            param.order = handler.parameters.size();
                            handler.parameters.put(param.bindName, param); // Add the Parameter to the Template's Parameters collection
                        }
                    } finally {
                        Closeables.close(paramsRs);
                    }
                    // Implicit Parameters
                    List<Bind> binds = bindExtractor.getBinds(handler.source);
                    for (Bind bind : binds) {
                        String bindCandidate = bind.getName();
                        boolean exists = handler.parameters.containsKey(bindCandidate);
                        if (!exists) {
                            // Add an implicit parameter
                            Parameter param = new Parameter();
                            param.bindName = bindCandidate;
                            param.name = bindCandidate;
                            param.comments = "Implicit parameter";
                            param.paramType = "string";
                            // A GET has no body, so implicit binds are documented as query
                            // parameters. Every other method takes them from the body.
                            // handler.method must not be null here.
                            if (handler.method.equalsIgnoreCase("GET")) {
                                // All of the implicit binds to query parameters
                                param.sourceType = "query";

                            } else {
                                // All other methods take implicit binds from the body
                                param.sourceType = "body";
                            }
                            param.accessMethod = "IN";
                            param.implicit = true;
                            param.order = handler.parameters.size();
                            handler.parameters.put(param.bindName, param); // Add the Parameter to the Template's Parameters collection
                        }
                    }

                }
            } while (rs.next()); // End of outermost ResultSet
            // The JSON is written only after the whole result set has been consumed, so that all
            // templates and handlers are present.
            writeJSONSwagger(request, response, module);
        } catch (JSONIOException | SQLException | IOException e) {
            throw new InternalServerException(e);
        }
    }
    private void generateAutoRESTOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {

        Module module = null;
        Map<String, Parameter> autoRESTParameters = null;

        try {

            // Unlike generateOpenAPI, the caller has not advanced this result set, so the first
            // row is checked here. With no rows, nothing is written to the response.
            if (!rs.next()) {
                // No records
                return; // Just return
            }

            do { // One time around actual per module assumes data sorted by module id.  One time around the ResultSet per template
                if (module == null) {
                    module = new Module();
                    module.name = rs.getString("name");
                    module.prefix = rs.getString("base_path"); // uri_prefix
                    module.status = rs.getString("status");
                }

                String tentativeTemplatePath = rs.getString("pattern");
                // A pattern of "." stands for the module root. It becomes the empty template,
                // which later renders as "/".
                if (".".equals(tentativeTemplatePath)) {
                    tentativeTemplatePath = ""; // Model the ORDS default of no template for Swagger
                }
                // batchload rows get no template, so they never appear in the Swagger paths.
                if (!"batchload".equals(tentativeTemplatePath)) {
                    if ((tentativeTemplatePath != null)) {
                        if (module.getTemplates().get(tentativeTemplatePath) == null) {
                            Template template = new Template();
                            template.uriTemplate = tentativeTemplatePath;
                            module.getTemplates().put(tentativeTemplatePath, template); // Add the Template to the module's Template collection
                        }

                    }
                    if (tentativeTemplatePath != null) {
                        Template template = module.getTemplates().get(tentativeTemplatePath);

                        Handler handler = new Handler();
                        handler.method = rs.getString("method");
                        handler.sourceType = rs.getString("source_type");
                        // Set the OpenAPI mimesAllowed based on the sourceType?

                        if (!("DELETE".equals(handler.method) && "".equals(template.uriTemplate))) {
                            template.handlers.add(handler); // Add the Handler to the Template
                            if ("POST".equals(handler.method) || "PUT".equals(handler.method)) {
                                // All POST and PUT handlers of the object share one member list.
                                // The params cursor is read once, and later handlers copy the
                                // cached map, because putAll copies the map entries.
                                if (autoRESTParameters != null) {
                                    // Simply add them all to the Handler from the previously fetched ResultSet - saves on allocating Parameter objects
                                    handler.parameters.putAll(autoRESTParameters);
                                } else {
                                    // Harvest the Payload details
                                    ResultSet paramsRs = null; // Placeholder used when fetching nested ResultSets
                                    try {
                                        paramsRs = (ResultSet) rs.getObject("params");
                                        while (paramsRs.next()) {
                                            Parameter param = new Parameter();
                                            param.name = paramsRs.getString("parsing_member");
                                            param.bindName = paramsRs.getString("member_alias");
                                            // The uppercase "BODY" is matched case-insensitively
                                            // later on, so it is treated the same as "body".
                                            param.sourceType = "BODY"; // Assumption - bodies for anything with a AutoREST JSON structure payload.  Probably isn't spot on - really depends.
                                            param.paramType = paramsRs.getString("type");
                                            // Here order comes from the member ORDER column, not
                                            // from the insertion index.
                                            param.order = paramsRs.getInt("order");
                                            param.accessMethod = "IN"; // Assumption
                                            handler.parameters.put(param.bindName, param); // Add the Parameter to the Template's Parameters collection
                                        }
                                        // Hold the parameters in case they need to be reused
                                        autoRESTParameters = new HashMap<String, Parameter>();
                                        autoRESTParameters.putAll(handler.parameters);
                                    } finally {
                                        Closeables.close(paramsRs);
                                    }
                                }
                            }

                        }
                    }
                }
            } while (rs.next()); // End of outermost ResultSet
            writeJSONSwagger(request, response, module);
        } catch (JSONIOException | SQLException e) {
            throw new InternalServerException(e);
        }
    }

    private boolean hasBodyParameters(Handler handler){

        // A null sourceType on any parameter would fail the equalsIgnoreCase call below.
        if (handler == null || handler.parameters.isEmpty()) return false;
        for (String key : handler.parameters.keySet()){
            Parameter p = handler.parameters.get(key);
            if (p.sourceType.equalsIgnoreCase("body")){
                return true;
            }
        }
        return false;
    }


    @Override
    public void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module) throws JSONIOException, IOException {

        // Used to track JSIPath definitions
        TreeSet<String> definitions = new TreeSet<String>();
        // Used to track multiple Structs used in parameters that are subsumed into one payload definition in Swagger
        List<Payload> payloads = new ArrayList<Payload>();
        // payloadId numbers the shared body definitions PAYLOAD1, PAYLOAD2, and so on. It advances
        // only when a new, distinct payload is registered.
        JSONWriter json = this.json.jsonWriter(response.getWriter());
        Integer payloadId = 1;


        // Build JSON here using JDBC ResultSet as input
        json.startObject();

        // Define the Swagger version we're using
        // Not sure we need to include this?
        json.property("swagger", "2.0");

        // Surely we can define an object to hold this information - and derive it from the module/SQL above
        json.propertyName("info");
        json.startObject();
        // This is where you would plug in things like license info; Contact; summary;
        json.property("title", "ORDS generated API for " + module.name);
        // escapeHtml runs before includeIfExists, so an empty or null comment leads to no
        // description property.
        includeIfExists(json, "description", Text.escapeHtml(module.comments));
        json.property("version", "1.0.0"); // Why define this?  Surely only the ORDS module version matters?
        json.endObject();

        String ct;
        String uri = request.getRequestURL().toString();
        String scheme = request.getScheme();
        String host = uri.substring(0, uri.length() - request.getRequestURI().length()).replaceFirst(scheme + "://", "");

        ct = request.getContextPath();
        json.property("host", host);

        String basePath = ct;

        // One trailing "/" is dropped from the module prefix. For example, context /ords with
        // prefix /hr/ gives basePath /ords/hr.
        if (module.prefix.endsWith("/")) {
            basePath += module.prefix.substring(0, (module.prefix.length() - 1));
        } else {
            basePath += module.prefix;
        }
        json.property("basePath", basePath);
        json.propertyName("schemes");
        json.startArray();
        json.value(request.getScheme());
        json.endArray();

        // Default value only - used if we can't figure this out by the returned media type from the handler - set each time
        json.propertyName("produces");
        json.startArray();
        json.value("application/json");
        json.endArray();

        // Paths are an object of paths, keyed by the pattern
        json.propertyName("paths");
        json.startObject(); // BEGIN - Endpoints by UriTemplate path pattern

        // Templates must be expanded before the paths are walked, because this call replaces the
        // module's template map and adds the URI parameters.
        appendSwaggerInformationToModule(module); // Here we actually cater for more than 1 path with a single handler if required

        for (Template template : module.getTemplates().values()) {

            String pattern = "";

            // Swagger path keys need a leading "/". The empty root template becomes "/", and a
            // null template becomes "/null".
            if (template.uriTemplate != null && template.uriTemplate.startsWith("/")) {
                pattern = template.uriTemplate;
            } else {
                pattern = "/" + template.uriTemplate;
            }

            json.propertyName(pattern);
            json.startObject(); // BEGIN - Endpoints for a single UriTemplate path

            // A path has one handler per HTTP method.  Handlers represent a specific HTTP method
            for (Handler handler : template.handlers) {

                // Payload is used to track parameters in a Payload style (i.e. body)
                TreeSet<Parameter> payload = new TreeSet<Parameter>();

                // A Handler represents a single REST method
                json.propertyName(handler.method.toLowerCase());
                json.startObject(); // BEGIN - Endpoints for a single Path and Verb method

                // A null or empty comment becomes an empty description, so the property is always
                // present.
                String handlerDescription = NullOrEmpty.nullOrEmpty(handler.comments) ? "" : handler.comments;
                json.property("description", Text.escapeHtml(handlerDescription));
                // null means the handler produces nothing (a PL/SQL block), so no operation-level
                // produces is written and the document default applies.
                String produces = getOpenAPIMime(handler.sourceType, handler.source);
                if (produces != null) {
                    json.propertyName("produces");
                    json.startArray();
                    // TODO will a handler emit more than one response style?
                    json.value(produces);
                    json.endArray();
                }
                // Body parameter is the return type
                json.propertyName("responses");
                json.startObject();
                json.propertyName("200");
                json.startObject();
                json.property("description", "output of the endpoint");
                json.propertyName("schema");
                json.startObject();
                // TODO - Logic to output other style of schemas if defined This only works for Array structures

                // Simple types only
                json.property("type", "object");
                json.propertyName("properties");
                json.startObject();

                for (Parameter param : handler.parameters.values()) {
                    // Only declared parameters that are RESPONSE and OUT appear in the 200 schema.
                    if (!param.implicit && param.sourceType.equalsIgnoreCase("RESPONSE") && "OUT".equals(param.accessMethod)) {
                        json.propertyName(param.name);

                        // Complex types are referenced through $ref and recorded so that
                        // writeDefinitions emits them.
                        if (!isSimpleType(param)) {
                            json.startObject();
                            json.property("$ref", "#/definitions/" + param.paramType);
                            json.endObject(); // Put value here directly
                            definitions.add(param.paramType);
                        } else {
                            json.startObject();
                            json.property("type", getOpenAPIType(param.paramType));
                            json.endObject();
                        }
                    }
                }
                json.endObject(); // end properties
                // TODO - Need to handle simple type e.g. where an insert/edit/delete returns the primary key

                json.endObject(); // Ends the schema
                json.endObject(); // Ends the 200 response code
                json.endObject(); // Ends the responses

                // Capture the supported media types for this handler
                if (!"GET".equalsIgnoreCase(handler.method)) {
                    // Any handler other than a GET can specify mediaTypes for the body
                    List<String> consumes = getOpenAPIConsumes(handler.mimesAllowed);
                    writeConsumes(json, consumes);
                }


                if (!handler.parameters.isEmpty()) {

                    json.propertyName("parameters");

                    json.startArray(); // BEGIN - Parameters for a single Path and Verb method

                    // Exclude implicit parameters from being in a different section to explicit parameters
                    List<Parameter> implicit = new ArrayList<Parameter>();

                    // Determine the type definitions by going over the Handler's parameters

                    // There can be more than one body
                    Boolean hasImplicitBodyParams = false;
                    Boolean hasExplicitBodyParams = false;

                    // We need to populate the path template with URI/GLOB parameters as they won't show up as parameters in the Swagger metadata
                    Boolean hasURIParams = true;
                    for (Parameter param : handler.parameters.values()) {
                        // Explicit parameters, and implicit query parameters
                        if (!param.implicit || (param.implicit && param.sourceType.equals("query"))) {
                            if ("IN".equals(param.accessMethod)) {
                                if (param.implicit) {
                                    hasImplicitBodyParams = true;
                                    implicit.add(param);
                                } else {
                                    hasExplicitBodyParams = true;
                                    payload.add(param); // This is an explicit/defined parameter
                                    // Non-simple explicit types are recorded so that they get a
                                    // definition entry.
                                    if(!isSimpleType(param)){
                                        definitions.add(param.paramType);
                                    }

                                }
                            }
                        } else if (param.implicit && "IN".equalsIgnoreCase(param.accessMethod) && "body".equalsIgnoreCase(param.sourceType)){
                            hasImplicitBodyParams = true;
                            implicit.add(param);
                        }else if (param.implicit && "IN".equalsIgnoreCase(param.accessMethod) && "URI".equalsIgnoreCase((param.sourceType))){
                            hasURIParams = true;
                            implicit.add(param);
                        }

                    }

                    // Add an implicit parameter to the start of the parameters array
                    if (hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {

                        // :PAYLOAD or non-simple parameter types defined only on endpoints that require it.  Need to make sure
                        // we always have an up to date Payload style parameter when using the
                        // need to keep track of the objectEndpoint that contains the responseObjects
                        // Single reference for each payload - create a new one for each ValidPayload
                        boolean shouldWritePayload = !"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler);

                        // Write the implicit parameters first
                        for (Parameter impl : implicit) {

                            if ( impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query")) {
                                // Under a payload, implicit body and query parameters become
                                // payload properties. URI parameters always stay inline, because
                                // they belong to the path.
                                if (shouldWritePayload && !impl.sourceType.equalsIgnoreCase("uri")) {
                                    payload.add(impl); // Track the implicit parameters as if they were explicit
                                } else {
                                    json.startObject();
                                    // Look at the Annotations we might have on the handler method, and then fallback on the implicit access method that defaults them to the PATH parameter
                                    // Here you probably need to consider a range of possibilities when the operation is a POST/PUT and further handling required of the OpenAPI
                                    String in = getOpenAPIIn(impl, handler);
                                    json.property("name", impl.name);
                                    json.property("in", in);
                                    // Swagger requires path parameters to be marked required.
                                    if ("path".equals(in)){
                                        json.propertyName("required");
                                        json.value(true);
                                    }
                                    // Have to default this as can't set to object if in:query
                                    json.property("type", "string");
                                    if (impl.comments != null && impl.comments.length() > 0) {
                                        json.property("description", Text.escapeHtml(impl.comments));
                                    } else {
                                        json.property("description", "implicit");
                                    }

                                    includeIfExists(json, "pattern", impl.pattern);
                                    json.endObject(); // Implicit parameter
                                }
                            }
                            // TODO deal with implicit parameters that are simple types specified by the relevant pragma eg query or path.
                            // I believe the implicit sourceType BODY will always be an object type
                            // Complex parameters always go as the body.
                            // you want to disable ALL explicit payload parameter declarations
                            // if any are - you need to create a Payload object here.
                            // You'd like to be able to reference this when writing metadata itself
                        }

                        // Walk the parameters
                        for (Parameter expl : payload) {

                            // Explicit body and URI parameters are skipped when a payload is
                            // written, because they are emitted inside the payload definition
                            // instead.
                            if (expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri")) {
                                if (shouldWritePayload) {
                                    // Payload style - mapped as payload parameter, so don't add here
                                } else {
                                    if ("IN".equalsIgnoreCase(expl.accessMethod) && expl.sourceType.equalsIgnoreCase("URI")) {
                                        // TYPE in URI
                                        json.startObject();
                                        json.property("name", expl.name);
                                        includeIfExists(json, "in", getOpenAPIIn(expl, handler));
                                        includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                                        includeIfExists(json, "pattern", getSimpleTypePattern(expl.paramType));
                                        json.propertyName("required");
                                        json.value(true);
                                        json.endObject();

                                    } else {
                                        // Simple explicit parameters get no required flag, unlike
                                        // the URI and other-source cases.
                                        if (isSimpleType(expl)) {
                                            json.startObject();
                                            json.property("name", expl.name);
                                            includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                                            includeIfExists(json, "in", getOpenAPIIn(expl, handler));
                                            includeIfExists(json, "pattern", getSimpleTypePattern(expl.paramType));
                                        } else {
                                            // All complex types are actually in the body.  Should edit these to actually be payload and pass as pragma?
                                            json.startObject();
                                            json.propertyName(expl.name);
                                            // Reference a data structure defined in the additional section - Use $ref
                                            json.startObject();
                                            json.property("$ref", "#/definitions/" + expl.paramType);
                                            json.endObject();
                                        }
                                        json.endObject(); // end SCHEMA or Property
                                    }
                                }
                            } else {
                                // Parameters from any other source are written inline and marked
                                // required.
                                if (isSimpleType(expl)) { // I don't think complex types will appear other than in the body
                                    json.startObject();
                                    json.property("name", expl.name);
                                    includeIfExists(json, "in", getOpenAPIIn(expl, handler));
                                    includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                                    includeIfExists(json, "pattern", getSimpleTypePattern(expl.paramType));
                                    json.propertyName("required");
                                    json.value(true);
                                } else {
                                    // All complex types are actually in the body.  Should edit these to actually be payload and pass as pragma?
                                    json.startObject();
                                    json.propertyName(expl.name);
                                    // Reference a data structure defined in the additional section - Use $ref
                                    json.startObject();
                                    json.property("$ref", "#/definitions/" + expl.paramType);
                                    json.endObject();
                                }
                                json.endObject(); // end SCHEMA or Property
                            }
                        }
                        // Payloads are compared by their parameter set. A handler with the same
                        // set reuses the existing definition name instead of creating a
                        // near-identical one.
                        if (shouldWritePayload && !handler.parameters.isEmpty()) {
                            // Instantiating a new Payload register it in the list
                            Payload candidate = new Payload(handler, payload, "PAYLOAD" + payloadId);
                            if (payloads.contains(candidate)) { // Swagger doesn't deal with duplicate payloads e.g. that are multiple parameters of a type
                                candidate = payloads.get(payloads.indexOf(candidate)); // Use the existing
                            } else {
                                payloads.add(candidate);
                                payloadId++;
                            }

                            json.startObject();
                            // The whole body is one parameter named "payload" whose schema
                            // references the shared definition.
                            json.property("name", "payload");
                            json.property("in", "body");
                            json.propertyName("required");
                            json.value(true);
                            json.propertyName("schema");
                            json.startObject();
                            json.property("$ref", "#/definitions/" + candidate.name);
                            json.endObject(); // end schema
                            json.endObject();
                        }
                    }
                    json.endArray(); // END - Parameters for a single Path and Verb method
                }

                json.endObject(); // END - Endpoints for a single Path and Verb method

            }

            json.endObject(); // inner END - Endpoints for a single UriTemplate path
        }

        json.endObject(); // END - Endpoints by Uritemplate path pattern

        // Definitions come after the paths, because the paths are what collect the referenced
        // types and payloads.
        writeDefinitions(json, definitions, payloads);
        json.endObject();

    }

    /*
     * Performs the core logic by taking an ORDS Module as input, and populating it with the necessary parameter values in order to model
     * multiple URIs in the one operation
     *
     * @param module - ORDS metadata
     */
    private void appendSwaggerInformationToModule(Module module) {

        // A TreeMap keyed by URI replaces the old template map. Paths come out sorted, and two
        // templates that expand to the same URI collapse into one entry, with the last one put
        // winning.
        Map<String, Template> newTemplates = new TreeMap<String, Template>();
        for (Template template : module.getTemplates().values()) {

            TransformedURIEntity entity = transformToOpenAPIUri(template.uriTemplate);
            List<SwaggerURIParameter> uriParams = entity.getParameters();
            List<String> uris = entity.getURIs();

            int uriIndex = 0;

            // Modify the template in the actual module
            template.uriTemplate = uris.get(0);
            newTemplates.put(template.uriTemplate, template);

            // Add new templates (cater for expansions of duplicate handlers)
            // Don't modify the underlying list you are walking
            for (int i = 1; i < uris.size(); i++) {
                // A deep copy is needed because parameters are put into each handler's map. A
                // shallow copy would share those maps between paths.
                Template copy = template.deepCopy();
                copy.uriTemplate = uris.get(i);
                appendSwaggerParametersToModel(uriParams, copy); // Append URI and Glob type parameter
                newTemplates.put(copy.uriTemplate, copy);
            }
            appendSwaggerParametersToModel(uriParams, template); // Append URI and Glob type parameter
        }
        // Replace the existing Templates defined on the module with the ones just populated (cheaper than a remove/addAll)
        module.setTemplates(newTemplates);

    }

    private void appendSwaggerParametersToModel(List<SwaggerURIParameter> uriParams, Template template) {

        for (SwaggerURIParameter param : uriParams) {

            // A parameter is attached only when its placeholder appears in this URI. A fork that
            // dropped an optional segment therefore gets no path parameter for it.
            if (template.uriTemplate.contains("{" + param.getName() + "}")) {
                // Append a parameter to each Handler used by the Template
                for (Handler handler : template.handlers) {
                    // Remove any existing parameter named this if exists
                    if (param.names != null){
                        for (String item : param.names) {
                            handler.parameters.remove(item);
                        }
                    }

                    Parameter p = new Parameter();
                    p.name = param.getName();
                    p.bindName = param.getName();
                    p.accessMethod = "IN";
                    p.implicit = true;
                    p.paramType = "STRING";
                    p.sourceType = "URI";
                    p.pattern = param.getPattern();
                    // order is the map size before the put, so new parameters are numbered after
                    // the existing ones.
                    p.order = handler.parameters.size();
                    p.comments = "";

                    // The member names are joined into the description with commas, and the
                    // trailing comma is cut. For example, names a and b give "a,b".
                    if (param.names != null){
                        for (String compoundEntry : param.names) {
                            p.comments += compoundEntry + ",";
                        }
                        // The length check skips the cut when names was empty, so the comments
                        // stay "".
                        if (p.comments != null && p.comments.length() > 1) {
                            p.comments = p.comments.substring(0, p.comments.length() - 1);
                        }
                    }

                    handler.parameters.put(param.getName(), p); // Put the parameter in the Handler
                }
            }
        }

    }

    /**
     * Writes the actual Payloads and Structs used in all Parameters to Swagger definitions
     *
     * @param json
     * @param rawOracleTypes
     * @param payloads
     */

    private void writeDefinitions(JSONWriter json, Set<String> rawOracleTypes, List<Payload> payloads) {

        // The definitions property is written only when there is something to define. An empty
        // object would add nothing.
        if ((rawOracleTypes == null || rawOracleTypes.size() <= 0) && (payloads == null || payloads.size() <= 0)) {
            return;
        }
        json.propertyName("definitions");
        json.startObject();

        for (String type : rawOracleTypes) {
            String normalizedType = normalizeComplexType(type);
            // Excluded types get no definition, so any $ref to them is left unresolved.
            if (!isExcludedComplexType(normalizedType)) {
                json.propertyName(normalizedType);
                handleComplexOutType(json, normalizedType);
            }
        }

        // Write the payloads as definitions
        for (Payload payload : payloads) {
            writePayloadDefinition(json, payload);
        }
        json.endObject(); // end definitions
        return;
    }

    private String normalizeComplexType(String type) {
        if (type == null) {
            return null;
        }
        // Interval types may have length components e.g. INTERVAL DAY(9) TO SECONDS(9).  In reality the length can't be used, and it makes the type very flaky.
        if (type.startsWith("INTERVAL") && type.contains("YEAR")) {
            return "INTERVALYM";
        }
        if (type.startsWith("INTERVAL") && type.contains("DAY")) {
            return "INTERVALDS";
        }

        // TIMESTAMP(6) becomes TIMESTAMP. A TIMESTAMP type without a parenthesis is returned
        // unchanged.
        if (type.startsWith("TIMESTAMP") && type.contains("(")) {
            return "TIMESTAMP";
        }

        return type;
    }

    private void writePayloadDefinition(JSONWriter json, Payload payload) {

        if (payload == null) {
            return;
        }
        TreeSet<Parameter> params = payload.parameters;
        if (params != null && params.size() > 0) {
            json.propertyName(payload.name);
            json.startObject();
            json.propertyName("properties");
            json.startObject();
            for (Parameter param : params) {
                // Excluded types are left out of the payload properties entirely.
                if (isExcludedComplexType(param)) {
                    continue;
                }
                json.propertyName(param.name);
                if (isSimpleType(param)) {
                    json.startObject();
                    includeIfExists(json, "type", getOpenAPIType(param.paramType));
                    includeIfExists(json, "pattern", getSimpleTypePattern(param.paramType));
                    json.endObject();
                } else {
                    json.startObject();
                    // Need the reference to contain the name like other instances
                    json.property("$ref", "#/definitions/" + normalizeComplexType(param.paramType));
                    json.endObject();
                }
            }

            json.endObject(); // end properties
            json.endObject();
        }

    }

    private boolean isExcludedComplexType(String type) {
        return "BFILE".equalsIgnoreCase(type) || "NBLOB".equalsIgnoreCase(type) ||
                "RAW".equalsIgnoreCase(type);
    }

    private boolean isExcludedComplexType(Parameter parameter) {
        return isExcludedComplexType(parameter.paramType);
    }


    private boolean isSimpleType(Parameter parameter) {

        // A null paramType counts as simple, so it is never used as a $ref or a definition key.
        return "INT".equalsIgnoreCase(parameter.paramType) || "DOUBLE".equalsIgnoreCase(parameter.paramType) ||
                "STRING".equalsIgnoreCase(parameter.paramType) || "TIMESTAMP".equalsIgnoreCase(parameter.paramType) ||
                "BOOLEAN".equalsIgnoreCase(parameter.paramType) ||
                (parameter.paramType == null);
    }

    /*
 * TODO - Implement missing complex types
 * LocalDateTime
 * RAW
 * UriType
 */
    private void handleComplexOutType(JSONWriter json, String type) {


        // The value written must be a complete JSON schema object, because the caller has already
        // written the property name.
        if ("INTERVALDS".equalsIgnoreCase(type)) {
            json.startObject();
            json.propertyName("properties");
            json.startObject();
            json.propertyName("HOURS");
            json.startObject();
            json.property("type", "integer");
            json.endObject();

            json.propertyName("MINUTES");
            json.startObject();
            json.property("type", "integer");
            json.endObject();
            json.propertyName("SECONDS");
            json.startObject();
            json.property("type", "integer");
            json.endObject();
            json.propertyName("NANOS");
            json.startObject();
            json.property("type", "integer");
            json.endObject();
            json.endObject();
            json.endObject();
            return;
        } else if ("INTERVALYM".equalsIgnoreCase(type)) {
            json.startObject();
            json.propertyName("properties");
            json.startObject();
            json.propertyName("YEARS");
            json.startObject();
            json.property("type", "integer");
            json.endObject();

            json.propertyName("MONTHS");
            json.startObject();
            json.property("type", "integer");
            json.endObject();

            json.endObject();
            json.endObject();
            return;
        } else if ("NUMBER".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "number");
            json.endObject();

            return;
        } else if ("DATE".equalsIgnoreCase(type) || type.startsWith("TIMESTAMP")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "date-time");
            json.property("pattern", getSimpleTypePattern(type));
            // Just send Dates back as strings for now
            getSimpleTypePattern(type);
            json.endObject();
            return;
        } else if ("VARCHAR2".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if ("VARCHAR".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if (type.startsWith("ANY")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if (type.endsWith("BLOB")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if (type.endsWith("CLOB")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if (type.endsWith("LOB")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if (type.endsWith("BFILE")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else if (type.endsWith("DOUBLE") || type.endsWith("FLOAT")) {
            json.startObject();
            json.property("type", "number");
            json.endObject();

            return;
        } else if ("CHAR".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        } else {
            json.startObject();
            json.property("type", "string");
            json.endObject();

            return;
        }
    }

    private List<String> getOpenAPIConsumes(String mimesAllowed) {
        List<String> consumes = new ArrayList<String>();
        if (mimesAllowed == null || mimesAllowed.length() == 0) {
            return consumes;
        }
        // mimes_allowed is a comma-separated list. Each entry is trimmed, and empty entries are
        // kept.
        String[] mimes = mimesAllowed.split(",");
        for (int i = 0; i < mimes.length; i++) {
            consumes.add(mimes[i].trim());
        }
        return consumes;
    }

    private void writeConsumes(JSONWriter json, List<String> consumes) {
        // An empty consumes array is never written.
        if (consumes != null && consumes.size() > 0) { // Swagger doesn't allow an empty consumes
            json.propertyName("consumes");
            json.startArray();
            for (String mime : consumes) {
                json.value(mime);
            }
            json.endArray();
        }
    }

    /**
     * Return the Mime Type a handler produces, or null for PL/SQL blocks
     **/
    private String getOpenAPIMime(String sourceType, String source) {
        String type = ContentTypes.JSON.mediaType();
        // A missing source type defaults to JSON.
        if (sourceType == null) {
            return type;
        } else if ("plsql/block".equalsIgnoreCase(sourceType)) {
            return null; // Doesn't have to produce anything
        } else if ("csv/query".equalsIgnoreCase(sourceType)) {
            return ContentTypes.CSV.mediaType();
        } else if ("resource/lob".equalsIgnoreCase(sourceType)) {
            // Introspect the source to figure out what type of content is being made back
            BindableQuery query = null;
            // For resource/lob, the handler's own query is run, and the first column of the first
            // row is used as the media type.
            Statement st = stmts.query()
                    .append(source)
                    .build();

            ResultSet rs = null;
            try {
                query = jdbc.query(conn, st);
                rs = query.executeQuery();
                rs.next();
                return rs.getString(1);
            } catch (SQLException e) {
                // Any SQL failure yields the unknown media type, so the document is still
                // produced.
                return ContentTypes.UNKNOWN.mediaType(); // better to return this then 404.
            } finally {
                Closeables.close(rs, query);
            }
        }

        return type;
    }

    /**
     * This method is public acceptess an ORDS URI input template, and compiles it. It transforms this into an OpenAPI compatible URI.
     * Currently supports URI parameters
     *
     * @param inputURI
     */
    @Override
    public TransformedURIEntity transformToOpenAPIUri(String inputURI) {

        String transformed = "";
        Integer compoundCounter = 1;
        final String COMPOUND_PREFIX = "compound_";

        TransformedURIEntity uriEntity = new TransformedURIEntity();
        List<SwaggerURIParameter> uriParameters = uriEntity.getParameters();
        List<String> uris = uriEntity.getURIs();

        // The route is compiled with an empty prefix so that its tokens describe only the template
        // itself.
        RoutePattern compiledPattern = routes.servicePattern("", inputURI, 1);

        // An empty template starts with an empty URI instead of "/", so a module with no template
        // path maps to its base path.
        if (inputURI.length() > 0) {
            transformed = "/";
        }
        // The first entry is always the unforked base URI. appendSwaggerInformationToModule treats
        // index 0 as the template's own path and every later index as an extra copy.
        uris.add(transformed);
        // For a plain URI template the list becomes [inputURI] and the method returns
        // without looking at tokens. No SwaggerURIParameter entries are added in this case.
        if (compiledPattern instanceof URITemplatePattern) {

            // Return as is as it's UriTeamplatePattern and not RoutePattern
            uris.set(0, inputURI);
            return uriEntity;
        }

        // Only interested in URI and Glob type parameters
        for (PathToken token : compiledPattern.tokens()) {

            PathToken.Type type = token.type();

            if (PathToken.Type.PARAMETER.equals(type)) {

                String name = token.name();
                SwaggerURIParameter tempParameter = new SwaggerURIParameter(name, type, token.modifier());

                RoutePattern.ParameterModifier modifier = token.modifier();

                // An optional parameter forks the list, so the handler is documented both with and
                // without that path segment.
                if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) {
                    // Optional means there will now be two potential endpoints in Swagger that support as a path to hit the same handler
                    appendToURIs(uris, "{" + name + "}", true);
                } else {
                    appendToURIs(uris, "{" + name + "}", false);
                }

                uriParameters.add(tempParameter);

            } else if (PathToken.Type.GLOB.equals(type)) {
                // Non-compound parameter - this can only be a single element - join the bits as you go to build up a compoundparam name

                // This type of pattern always has a single type, except for a non-compound pattern

                String name = "glob";

                // A glob token always uses the fixed name "glob" and has no modifier.
                SwaggerURIParameter tempParameter = new SwaggerURIParameter(name, type, null);

                // By default there's  "/" if the glob is the first parameter.
                if (SwaggerURIParameter.URI_PARAMETER_TYPE.GLOB.equals(tempParameter.getType())) {
                    // The separator before the glob is dropped so that "{glob}" is not preceded by
                    // a doubled or dangling "/". A URI that is exactly "/" is kept.
                    removeFromURIs(uris, "/");
                    name = "glob";
                }
                appendToURIs(uris, "{" + name + "}");

                uriParameters.add(tempParameter);

            } else if (PathToken.Type.COMPOUND_PARAMETER.equals(type)) {
                Iterable<String> names = token.names();

                RoutePattern.ParameterModifier modifier = token.modifier();

                // Compound parameters have no single name, so they are numbered per call as
                // compound_1, compound_2, and so on. Their real member names are carried in the
                // parameter's names list.
                SwaggerURIParameter tempParameter = new SwaggerURIParameter(COMPOUND_PREFIX + (compoundCounter++), names, type, token.modifier());
                String name = tempParameter.getName();

                if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) {
                    // Optional means there will now be two potential endpoints in Swagger that support as a path to hit the same handler
                    appendToURIs(uris, "{" + name + "}", true);
                } else {
                    appendToURIs(uris, "{" + name + "}");
                }

                uriParameters.add(tempParameter); // Add the compound parameters name and metadata

            } else {
                // A literal path segment is appended to every URI as it stands, so all forks share
                // it.
                String name = token.toString();
                appendToURIs(uris, name);
            }
        }
        return uriEntity;
    }

    /**
     * This is a core method that updates the list of URIs.  If URIs were created that are the result of optional parameters, then fork.
     * i.e. create new URIs
     *
     * @param uris     - list of URI patterns (may have one or two elements)
     * @param toAppend - the text to append to the series of strings already in the list.
     * @param fork     - boolean indicating whether it should create two URIs handling the same path (one with the text, 1 without)
     */

    private void appendToURIs(List<String> uris, String toAppend, Boolean fork) {


        // A null or empty list is left alone. The forking below only extends URIs that already
        // exist, so a non-empty list is needed to seed it.
        if (uris == null || uris.size() < 1) {
            return;
        }

        // Forked URIs are collected here and appended only after the loop, so the loop bound stays
        // the list size on entry. Adding them inside the loop would make the loop also visit, and
        // extend again, the URIs it had just added.
        List<String> pendingAdd = new ArrayList<String>();

        // Because we're adding and forking, we need to perform this operation using an indexed loop
        // otherwise we really end up adding duplicates

        for (int i = 0; i < uris.size(); i++) {

            String currentPattern = uris.get(i);
            String modifiedPattern = currentPattern + toAppend;
            // Without fork, each URI is extended in place, so the list size stays the same.
            if (!fork) {
                uris.set(i, modifiedPattern);
            } else {
                pendingAdd.add(modifiedPattern);
            }

        }

        // This is probably the most bug-prone operation of this whole class - make sure we don't end up in a wild loop.  If you find yourself in a wild loop this is your code.
        uris.addAll(pendingAdd);

    }

    private void appendToURIs(List<String> uris, String toAppend) {
        appendToURIs(uris, toAppend, false);
    }

    private void removeFromURIs(List<String> uris, String toRemove) {

        if (uris == null || uris.size() < 1) {
            return;
        }

        for (int i = 0; i < uris.size(); i++) {

            String currentPattern = uris.get(i);
            // Only one trailing character is cut, so this is correct only for a single-character
            // toRemove such as "/". The length check keeps a lone "/" intact: "/" stays "/", while
            // "/a/" becomes "/a".
            if (currentPattern.length() > 1 && currentPattern.endsWith(toRemove)) {
                currentPattern = currentPattern.substring(0, currentPattern.length() - 1);
                uris.set(i, currentPattern);
            }
        }
    }

    public String getOpenAPIIn(Parameter param, Handler handler) {
        String source = param.sourceType;

        String converted = source;
        if ("URI".equalsIgnoreCase(source)) {
            converted = "path";
        }
        if ("HEADER".equalsIgnoreCase(source)) {
            converted = "header";
        }
        return converted.toLowerCase();
    }

    public String getOpenAPIType(String ordsType) {

        if (ordsType == null) {
            return null;
        }
        String converted = ordsType.toLowerCase();
        if ("timestamp".equalsIgnoreCase(ordsType)) {
            converted = "string";
        } else if ("double".equalsIgnoreCase(ordsType)) {
            converted = "number";
        } else if ("int".equalsIgnoreCase(ordsType)) {
            converted = "integer";
        } else if ("string".equalsIgnoreCase(ordsType)) {
            converted = "string";
        } else if ("boolean".equalsIgnoreCase(ordsType)) {
            converted = "boolean";
        } else {
            // Anything other than timestamp, double, int, string or boolean is reported as object,
            // so Oracle names such as NUMBER map to object here.
            converted = "object";
        }
        return converted;
    }

    public String getSimpleTypePattern(String ordsType){

        if (ordsType == null) {
            return null;
        }
        // This matches an ISO-8601 timestamp such as 2020-01-31T12:00:00Z or
        // 2020-01-31T12:00:00.5+01:00.
        if (ordsType.toUpperCase().startsWith("TIMESTAMP") || "date".equalsIgnoreCase(ordsType)) {
            return "^\\d{4}-[01]\\d-[0123]\\dT[012]\\d:[0-5]\\d:[0-5]\\d(.\\d+)?(Z|([-+][012]\\d:[0-5]\\d))$";
        }
        return null;
    }

    public void includeIfExists(JSONWriter json, String property, String value) {
        // null and "" both leave the property out entirely.
        if (value != null && !"".equals(value)) {
            json.property(property, value);
        }
    }

    /* Helper class to track payloads for definitions. When all parameters match, then it takes that as being a particular payload */
    class Payload {

        String name; // An ID to uniquely identify the payload
        Handler handler; // The handler that the payload belongs to
        TreeSet<Parameter> parameters; // All of the parameters on the endpoint

        public Payload(Handler handler, TreeSet<Parameter> parameters, String name) {
            super();
            this.handler = handler;
            this.parameters = parameters;
            this.name = name;
        }

        /**
         * Equality uses only the parameter set, not the name or the handler, so that list contains
         * and indexOf find an identical payload from another handler. A non-Payload argument
         * causes a ClassCastException.
         */
        @Override
        public boolean equals(Object other) {

            if (other == null) return false;
            Payload o = (Payload) other;
            return this.parameters.equals(o.parameters);
        }

        @Override
        public int hashCode() {
            // The hash is kept consistent with equals by using only the parameters.
            return parameters.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            if (parameters != null) {
                b.append("[\n");
                for (Parameter p : parameters) {
                    b.append("  {");
                    b.append(p.toString());
                    b.append("}\n");
                }
                b.append(']');
            }
            return b.toString();
        }
    }

    private enum Methods {GET, POST, PUT, DELETE};

    public class ObjectEndpoint {

        Methods method; // GET, POST, PUT, DELETE
        String basePath; // Value of name or an alias. Must be unique, and is case sensitive
        String pattern; // uri pattern to expose the resource e.g. /employees/:id
        Integer priority = 0; // Used to sort precedence of the handler before completing metadata
        String status; // i.e. PUBLISHED, DRAFT
        String privilegeName; // Name of the privilege protecting the module
        Integer itemsPerPage = 0;
        String preHook; // A pre-hook procedure to run before this endpoint.  i.e. HOOK_POST for posting

        Integer templateId = 0;
        String sourceType; // i.e. plsql/block for a function/procedure
        String source; // body of the function or procedure

    }


}
