/*
 * Serves resource modules kept in the database as XML documents over HTTP. A GET on the collection
 * hands off to a resource generator that lists module ids and names. A GET on an item runs one
 * query with three nested cursors and rebuilds parameters, handlers and templates into a module
 * tree. POST and PUT parse an XML module, write the module row through stored-procedure calls,
 * then walk its templates, handlers and parameters, inserting each child with the id returned for
 * its parent. Every write shares the one injected connection and ends with an explicit commit on
 * success or rollback otherwise.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCItemDoesNotExistException;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceHandler;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModule;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceParameter;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceTemplate;

/**
 * Two path templates are dispatched: "collection" takes GET and POST, and "item" (with an :id
 * segment) takes GET, PUT and DELETE. doGet switches on these names, and id(request) reads :id, so
 * it only has a value on item requests.
 */
@Accepts("application/vnd.oracle.apex+xml")
@Dispatches({ @PathTemplate(value = "/rt/modules/", name = "collection", methods = { "GET", "POST" }), @PathTemplate(value = "/rt/modules/:id", name = "item", methods = { "GET", "PUT", "DELETE" }) })
@Provides
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class JDBCModules extends HttpServlet {
    // The Statement fields are built once in the constructor and reused. Each request opens its
    // own BindableCall from one of them through jdbc and closes that call when it is done.
    private final Statement addHandler;
    private final Statement addParameter;
    private final Statement addTemplate;
    private final ResourceGeneratorMetadata collectionMetadata;
    // One connection injected under the name "ords". The request methods commit or roll it back
    // themselves, so each write request forms one transaction on it.
    private final Connection conn;
    private final Statement createModule;
    private final Statement deleteModule;
    private final ResourceGenerators generators;
    private final JDBCStatements jdbc;
    private final Statement updateModule;
    private final PathTemplates pathTemplates;
    private final XMLResourceModules xml;
    // Selects one module row by id, plus three CURSOR columns: its templates, its handlers joined
    // through templates, and its parameters joined through handlers and templates. getModule reads
    // these as nested ResultSets by the aliases templates, handlers and parameters, so those
    // aliases must stay in step with it.
    private static final String MODULE_QUERY = new StringBuilder()
                                                                 .append("SELECT m.*, ")
                                                                 .append("  CURSOR ")
                                                                 .append("  (SELECT t.* FROM user_ords_templates t WHERE t.module_id = m.id ")
                                                                 .append("  ) templates, ")
                                                                 .append("  CURSOR ")
                                                                 .append("  (SELECT h.* ")
                                                                 .append("  FROM user_ords_handlers h, ")
                                                                 .append("    user_ords_templates t ")
                                                                 .append("  WHERE h.template_id = t.id ")
                                                                 .append("  AND t.module_id     = m.id ")
                                                                 .append("  ) handlers, ")
                                                                 .append("  CURSOR ")
                                                                 .append("  (SELECT p.* ")
                                                                 .append("  FROM user_ords_parameters p, ")
                                                                 .append("    user_ords_handlers h, ")
                                                                 .append("    user_ords_templates t ")
                                                                 .append("  WHERE p.handler_id = h.id ")
                                                                 .append("  AND h.template_id  = t.id ")
                                                                 .append("  AND t.module_id    = m.id ")
                                                                 .append("  ) parameters ")
													 			 .append("FROM user_ords_modules m where m.id = ?")
														         .toString();
	
	private static final long serialVersionUID = -656381649621138293L;

    // Prepares every statement up front. Parameters declared with ParameterAccess.OUT and the name
    // id carry a new row's key back to Java through execute().get("id").
    @Inject
    JDBCModules(final PathTemplates pathTemplates, final ResourceGenerators generators, @Named("ords") final Connection conn,
                final XMLResourceModules xml, final JDBCStatements jdbc, final Statements stmts) {
        this.pathTemplates = pathTemplates;
        this.generators = generators;
        this.conn = conn;
        this.xml = xml;
        this.jdbc = jdbc;
        // Each module's id becomes "$self" and its name becomes "title", ordered by name.
        // getModules passes this metadata to the json/query generator.
        collectionMetadata = generators.builder()
                                       .content("select id \"$self\", name \"title\" from user_ords_modules order by name")
                                       .build();
        // create_module stores the new id in l_id. That id is used for the origins call, then
        // copied to the :id OUT bind, so both the second procedure and the Java caller see the
        // same key.
        createModule = stmts.call()
                            .append("declare l_id number; begin l_id := ords_services.create_module(p_name => :name, p_uri_prefix => :uri_prefix, p_status => :status, p_items_per_page => :items_per_page); ords_services.set_module_origins_allowed(p_module_id => l_id, p_origins_allowed => :origins_allowed); :id := l_id; end;")
                            .parameter("name")
                            .parameter("uri_prefix")
                            .parameter("status")
                            .parameter("items_per_page", BigDecimal.class)
                            .parameter("id", BigDecimal.class, ParameterAccess.OUT)
                            .build();
        // After updating the fields and origins, the block calls delete_templates for the module.
        // doPut then re-adds every template from the request body.
        updateModule = stmts.call()
                            .append("begin ords_services.update_module(p_id => :id, p_name => :name, p_uri_prefix => :uri_prefix, p_status => :status, p_items_per_page => :items_per_page); ords_services.set_module_origins_allowed(p_module_id => :id, p_origins_allowed => :origins_allowed); ords_services.delete_templates(p_module_id => :id); end;")
                            .parameter("id", BigDecimal.class)
                            .parameter("name")
                            .parameter("uri_prefix")
                            .parameter("status")
                            .parameter("items_per_page", BigDecimal.class)
                            .build();
        // addTemplate derives etag_type and etag_query. The returned id becomes the template_id
        // for that template's handlers.
        addTemplate = stmts.call()
                           .append("declare l_id number; begin l_id := ords_services.add_template(p_module_id => :module_id, p_etag_query => :etag_query, p_etag_type => :etag_type, p_uri_template => :uri_template , p_priority => :priority); :id := l_id; end;")
                           .parameter("module_id", BigDecimal.class)
                           .parameter("etag_query")
                           .parameter("etag_type")
                           .parameter("uri_template")
                           .parameter("priority", BigDecimal.class)
                           .parameter("id", BigDecimal.class, ParameterAccess.OUT)
                           .build();
        // source is declared as a Reader, and addHandler wraps the handler text in a StringReader
        // to match. The returned id keys the handler's parameters.
        addHandler = stmts.call()
                          .append("declare l_id number; begin l_id := ords_services.add_handler(p_template_id => :template_id, p_source_type => :source_type, p_source => :source, p_method => :method, p_items_per_page => :items_per_page, p_mimes_allowed => :mimes_allowed); :id := l_id; end;")
                          .parameter("template_id", BigDecimal.class)
                          .parameter("source_type")
                          .parameter("source", Reader.class)
                          .parameter("method")
                          .parameter("items_per_page", BigDecimal.class)
                          .parameter("mimes_allowed")
                          .parameter("id", BigDecimal.class, ParameterAccess.OUT)
                          .build();
        // No OUT parameter is declared, so addParameter gets no id back; parameters have no
        // children to link.
        addParameter = stmts.call()
                            .append("declare l_id number; begin l_id := ords_services.add_parameter(p_handler_id => :handler_id, p_source_type => :source_type, p_param_type => :param_type, p_name => :name , p_bind_variable_name => :bind_variable_name, p_access_method => :access_method); end;")
                            .parameter("handler_id", BigDecimal.class)
                            .parameter("source_type")
                            .parameter("param_type")
                            .parameter("name")
                            .parameter("bind_variable_name")
                            .parameter("access_method")
                            .build();
        deleteModule = stmts.call()
                            .append("begin ords_services.delete_module(p_id => :id); end;")
                            .parameter("id", BigDecimal.class)
                            .build();
    }

    // Deletes the module named by the path id. success is set only after execute returns, so any
    // SQLException leaves it false and the finally block rolls back.
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        BigDecimal id = id(request);
        BindableCall call = null;
        boolean success = false;
        try {
            try {
                call = jdbc.call(conn, deleteModule);
                Map<String, Object> parameters = new LinkedHashMap<String, Object>();
                parameters.put("id", id);
                call.bind(parameters);
                call.execute();
                success = true;
                // 204 No Content: nothing is written to the body.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } catch (SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        } finally {
            // The call is closed first, then the transaction is ended. A failure in commit or
            // rollback is converted the same way as a statement failure.
            Closeables.close(call);
            try {
                if (success) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } catch (SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A template name other than the two cases matches nothing and leaves the response
        // untouched.
        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        switch (matched.name()) {
        case "collection":
            getModules(request, response);
            break;
        case "item":
            getModule(request, response);
            break;
        }
    }

    // The XML body is parsed before the try, so a parse failure happens before any database work
    // and outside the commit/rollback block. The module and all of its children are created in one
    // transaction.
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        boolean success = false;
        XMLResourceModule module = xml.read(req.getInputStream());
        try {
            try {
                BigDecimal moduleId = createModule(module);
                addTemplates(moduleId, module.templates());
                success = true;
                // The FORWARD header carries the new id. toPlainString avoids exponent notation,
                // so 1E+3 is written as 1000.
                InternalHeaders.FORWARD.set(resp, moduleId.toPlainString());
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        } finally {
            Closeables.close(createModule);
            try {
                if (success) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } catch (SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }

    // Updates the module named by the path id and then inserts the templates from the body. This
    // runs after updateModule has called delete_templates for the same module, all in one
    // transaction.
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        BigDecimal moduleId = id(request);
        boolean success = false;
        XMLResourceModule module = xml.read(request.getInputStream());
        try {
            try {
                updateModule(moduleId, module);
                addTemplates(moduleId, module.templates());
                success = true;
                // Answers 200 and forwards to the same module id.
                InternalHeaders.FORWARD.set(response, moduleId.toString());
                response.setStatus(HttpServletResponse.SC_OK);
            } catch (SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        } finally {
            try {
                Closeables.close(createModule);
                if (success) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } catch (SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }

    // Binds one handler under templateId and returns the id from the OUT bind. The call is closed
    // even when binding or execution throws.
    private Number addHandler(Number templateId, XMLResourceHandler handler) throws SQLException {
        BindableCall call = null;
        try {
            call = jdbc.call(conn, addHandler);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("template_id", templateId);
            // A null or empty type falls back to "json/collection".
            String sourceType = NullOrEmpty.nullOrEmpty(handler.type()) ? "json/collection" : handler.type();
            params.put("source_type", sourceType);
            params.put("source", new StringReader(handler.content().text()));
            // A null method becomes "GET"; otherwise it is uppercased, so "post" is bound as
            // "POST".
            params.put("method", handler.method() == null ? HttpMethod.GET.method().toUpperCase() : handler.method().toUpperCase());
            // A negative page size binds null. Zero and above pass through, so -1 gives null and
            // 10 gives 10.
            params.put("items_per_page", handler.pageSize() < 0 ? null : Integer.valueOf(handler.pageSize()));
            // The accepted media types are joined with commas, so [a/b, c/d] becomes "a/b,c/d". A
            // null list binds null.
            params.put("mimes_allowed", handler.acceptable() == null ? null : Iterables.join(handler.acceptable(), ","));
            call.bind(params);
            Number id = (Number)call.execute().get("id");
            return id;
        } finally {
            Closeables.close(call);
        }
    }

    // The XML parameter name goes to bind_variable_name and its aliasing goes to name. getModule
    // reverses this mapping when reading the rows back.
    private void addParameter(Number handlerId, XMLResourceParameter parameter) throws SQLException {
        BindableCall call = null;
        try {
            call = jdbc.call(conn, addParameter);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("handler_id", handlerId);
            params.put("source_type", parameter.kind().toString());
            // The declared type is turned into a database type name according to the parameter's
            // own type system. getModule reads it back under the DATABASE type system.
            params.put("param_type", ResourceGeneratorParameter.Kind.databaseTypeName(parameter.type(), parameter.typeSystem()));
            params.put("name", parameter.aliasing());
            params.put("bind_variable_name", parameter.name());
            // The access mode is stored uppercased. getModule parses the stored text with
            // ParameterAccess.value.
            params.put("access_method", parameter.access().toString().toUpperCase());
            call.bind(params);
            call.execute();
        } finally {
            Closeables.close(call);
        }
    }

    // Inserts one template under moduleId and returns its id from the OUT bind.
    private Number addTemplate(Number moduleId, XMLResourceTemplate template) throws SQLException {
        BindableCall call = null;
        try {
            call = jdbc.call(conn, addTemplate);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("module_id", moduleId);
            // The etag is encoded as follows. Null gives type NONE with no query. An empty string
            // gives HASH with no query. Any other text gives QUERY with that text as etag_query.
            // getModule decodes the same three cases.
            params.put("etag_query", !NullOrEmpty.nullOrEmpty(template.etag()) ? template.etag() : null);
            params.put("etag_type", template.etag() == null ? "NONE" : template.etag().isEmpty() ? "HASH" : "QUERY");
            params.put("uri_template", template.pattern());
            // The int priority is wrapped in a BigDecimal to match the declared parameter type.
            params.put("priority", new BigDecimal(template.priority()));
            call.bind(params);
            Number id = (Number)call.execute().get("id");
            return id;
        } finally {
            Closeables.close(call);
        }
    }

    // Walks depth first: each template is inserted, then each of its handlers with the new
    // template id, then each handler's parameters with the new handler id. Children need their
    // parent's returned id, so this order is required. The first SQLException stops the walk and
    // propagates, and the caller rolls back.
    private void addTemplates(Number moduleId, Iterable<? extends XMLResourceTemplate> templates) throws SQLException {
        for (XMLResourceTemplate template : templates) {
            Number templateId = addTemplate(moduleId, template);
            for (XMLResourceHandler handler : template.handlers()) {
                Number handlerId = addHandler(templateId, handler);
                for (XMLResourceParameter parameter : handler.parameters()) {
                    addParameter(handlerId, parameter);
                }
            }
        }
    }

    // Creates the module row and returns its id, cast to BigDecimal as declared for the OUT
    // parameter.
    private BigDecimal createModule(XMLResourceModule module) throws SQLException {
        BindableCall call = null;
        try {
            call = jdbc.call(conn, createModule);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("name", module.name());
            params.put("uri_prefix", module.uriPrefix());
            // A published module is stored as "PUBLISHED" and any other as "NOT_PUBLISHED".
            // getModule treats every status other than PUBLISHED as unpublished.
            params.put("status", module.published() ? "PUBLISHED" : "NOT_PUBLISHED");
            // Only a positive page size is passed through. Zero or negative binds 25, so 0 gives
            // 25 and 10 gives 10.
            params.put("items_per_page", module.pageSize() > 0 ? new BigDecimal(module.pageSize()) : Integer.valueOf(25));
            // Origins are bound only when the list is non-empty, joined with commas, so [x, y]
            // becomes "x,y".
            if (!NullOrEmpty.nullOrEmpty(module.originsAllowed())) params.put("origins_allowed", Iterables.join(module.originsAllowed(), ","));
            call.bind(params);
            BigDecimal id = (BigDecimal)call.execute().get("id");
            return id;
        } finally {
            Closeables.close(call);
        }
    }

    // Builds the tree from the inside out. Parameters are grouped by handler_id first, then
    // handlers by template_id with their parameters attached, then templates with their handlers.
    // Each lookup map is therefore complete before anything reads from it.
    private void getModule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        BigDecimal id = id(request);
        PreparedStatement ps = null;
        ResultSet rs = null;
        OutputStream out = null;
        try {
        	ps = conn.prepareStatement(MODULE_QUERY);
        	ps.setBigDecimal(1, id);
        	rs = ps.executeQuery();
        	// An id with no module row raises JDBCItemDoesNotExistException before any output is
        	// written.
        	if (!rs.next()) {
        		throw new JDBCItemDoesNotExistException();
            }
            ImmutableMultiMap.Builder<Number, XMLResourceParameter> parameters = Immutables.multiMaps().builder();
            ResultSet parameterSet = null;
            try {
                // Each CURSOR column arrives as its own ResultSet through getObject and is closed
                // in its own finally block.
                parameterSet = (ResultSet)rs.getObject("parameters");
                while (parameterSet.next()) {
                    XMLResourceParameter.Builder parameter = xml.parameterBuilder();
                    parameter.name(parameterSet.getString("bind_variable_name"));
                    parameter.aliasing(parameterSet.getString("name"));
                    parameter.kind(ResourceGeneratorParameter.Kind.value(parameterSet.getString("source_type")));
                    parameter.access(ParameterAccess.value(parameterSet.getString("access_method")));
                    // param_type is read under the DATABASE type system, the same system that
                    // addParameter used to write it.
                    parameter.type(ResourceGeneratorParameter.Kind.databaseTypeName(parameterSet.getString("param_type"), ResourceParameter.TypeSystem.DATABASE));
                    parameter.typeSystem(ResourceParameter.TypeSystem.DATABASE);
                    XMLResourceParameter param = parameter.build();
                    parameters.add(parameterSet.getBigDecimal("handler_id"), param);
                }
            } finally {
                Closeables.close(parameterSet);
            }
            ImmutableMultiMap<Number, XMLResourceParameter> allParameters = parameters.build();
            ImmutableMultiMap.Builder<Number, XMLResourceHandler> handlers = Immutables.multiMaps().builder();
            ResultSet handlerSet = null;
            try {
                handlerSet = (ResultSet)rs.getObject("handlers");
                while (handlerSet.next()) {
                    // Handler ids are read as BigDecimal, the same type used as keys in the
                    // parameter map, so values(handlerId) finds this handler's parameters.
                    Number handlerId = handlerSet.getBigDecimal("id");
                    XMLResourceHandler.Builder handler = xml.handlerBuilder();
                    handler.method(handlerSet.getString("method"));
                    handler.type(handlerSet.getString("source_type"));
                    // getInt returns 0 for SQL NULL, so a handler stored with no page size reads
                    // back as 0.
                    handler.pageSize(handlerSet.getInt("items_per_page"));
                    // Splits the comma-joined media types back into a list, the reverse of
                    // addHandler's join.
                    handler.acceptable(Text.commaDelimited(handlerSet.getString("mimes_allowed")));
                    handler.content(handlerSet.getString("source"));
                    ImmutableCollection<XMLResourceParameter> handlerParameters = allParameters.values(handlerId);
                    // Parameters are attached only when this handler has any.
                    if (!NullOrEmpty.nullOrEmpty(handlerParameters)) handler.add(handlerParameters);
                    handlers.add(handlerSet.getBigDecimal("template_id"), handler.build());
                }
            } finally {
                Closeables.close(handlerSet);
            }
            ImmutableMultiMap<Number, XMLResourceHandler> allHandlers = handlers.build();
            List<XMLResourceTemplate> templates = new ArrayList<XMLResourceTemplate>();
            ResultSet templateSet = null;
            try {
                templateSet = (ResultSet)rs.getObject("templates");
                while (templateSet.next()) {
                    Number templateId = templateSet.getBigDecimal("id");
                    XMLResourceTemplate.Builder template = xml.templateBuilder();
                    template.pattern(templateSet.getString("uri_template"));
                    template.priority(templateSet.getInt("priority"));
                    String etagType = templateSet.getString("etag_type");
                    // Reverses addTemplate's encoding: HASH gives an empty etag, QUERY gives the
                    // stored query text, and anything else gives null.
                    if ("HASH".equals(etagType)) template.etag(""); else if ("QUERY".equals(etagType)) template.etag(templateSet.getString("etag_query")); else template.etag(null);
                    ImmutableCollection<XMLResourceHandler> templateHandlers = allHandlers.values(templateId);
                    if (!NullOrEmpty.nullOrEmpty(templateHandlers)) template.add(templateHandlers);
                    templates.add(template.build());
                }
            } finally {
                Closeables.close(templateSet);
            }
            // pre_hook may be missing from the row or null. hasColumn returns true only when the
            // column exists and holds a value, and only then is the hook copied.
            boolean hasPreHook = hasColumn("pre_hook", rs);
            XMLResourceModule.Builder module = xml.moduleBuilder();
            module.name(rs.getString("name"));
            module.uriPrefix(rs.getString("uri_prefix"));
            // As with handlers, getInt returns 0 when items_per_page is NULL.
            int pageSize = rs.getInt("items_per_page");
            module.pageSize(pageSize);
            if (hasPreHook) module.preHook(rs.getString("pre_hook"));
            module.originsAllowed(Text.commaDelimited(rs.getString("origins_allowed")));
            String status = rs.getString("status");
            if ("PUBLISHED".equals(status)) module.published(true); else module.published(false);
            module.add(templates);
            // The content type is set before the output stream is obtained.
            response.setContentType(xml.contentType().mediaType());
            out = response.getOutputStream();
            xml.write(module.build(), out);
            out.flush();
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            // Closes the output stream, the module ResultSet and the statement together, on both
            // success and failure.
            Closeables.close(out, rs, ps);
        }
    }

	// The collection listing is produced entirely by the json/query generator using
	// collectionMetadata.
	private void getModules(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        generators.generate("json/query", collectionMetadata, request, response);
    }

    // Parses the :id path parameter into a BigDecimal. Text that is not numeric makes the
    // BigDecimal constructor throw NumberFormatException.
    private BigDecimal id(HttpServletRequest request) {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        MultiMap<String, String> params = matched.parameters();
        BigDecimal id = new BigDecimal(params.get("id"));
        return id;
    }

    // Scans the column names in the result metadata without regard to case. JDBC columns are
    // 1-based, hence i + 1. It returns whether the first matching column is non-null in the
    // current row, and false when no column matches. For example, a pre_hook column holding NULL
    // gives false.
    protected boolean hasColumn(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            String name = metaData.getColumnName(i + 1);
            if (!columnName.equalsIgnoreCase(name)) continue;
            Object value = rs.getObject(i + 1);
            return value != null;
        }
        return false;
    }

    // Binds the module's fields under moduleId. Its templates are handled separately by
    // delete_templates in the same block and by addTemplates afterwards.
    private void updateModule(BigDecimal moduleId, XMLResourceModule module) throws SQLException {
        BindableCall call = null;
        try {
            call = jdbc.call(conn, updateModule);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("id", moduleId);
            params.put("name", module.name());
            params.put("uri_prefix", module.uriPrefix());
            params.put("status", module.published() ? "PUBLISHED" : "NOT_PUBLISHED");
            // Here a page size of zero or more passes through, so 0 gives 0 and 10 gives 10. Only
            // a negative size binds 25.
            params.put("items_per_page", module.pageSize() >= 0 ? new BigDecimal(module.pageSize()) : Integer.valueOf(25));
            // As in createModule, origins are bound only when the list is non-empty, joined with
            // commas.
            if (!NullOrEmpty.nullOrEmpty(module.originsAllowed())) params.put("origins_allowed", Iterables.join(module.originsAllowed(), ","));
            call.bind(params);
            call.execute();
        } finally {
            Closeables.close(call);
        }
    }
}
