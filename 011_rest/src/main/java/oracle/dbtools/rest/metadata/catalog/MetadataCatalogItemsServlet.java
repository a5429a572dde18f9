/*
 * Answers GET requests below /metadata-catalog/ with a description of one published service. doGet
 * turns the captured path into a lookup path. service() then scans the published GET services for
 * the first one whose route pattern matches, and classifies it. That class picks one of two
 * renderers: module() streams the handler's module row through the shared item resource, and
 * object() reads the enabled object's columns and writes its own JSON of members, primary key and
 * links. Every query is built once in the constructor and runs on the single injected connection.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The :path* template captures everything after /metadata-catalog/, which doGet reads back as the
 * path parameter.
 */
@Provides
@Dispatches(
        @PathTemplate("/metadata-catalog/:path*"))
public class MetadataCatalogItemsServlet extends HttpServlet {

    /**
     * Lists the published GET services with their handler ids; service() runs it again on every
     * request.
     */
    private final Statement candidate;
    /**
     * Injected under the name ords, and every query here runs on it; only result sets and queries
     * are closed in this class, never the connection.
     */
    private final Connection conn;
    /**
     * Turns a module row into a JSON item, using the ConcreteResource filter with the metadata
     * catalog link as its parent.
     */
    private final JDBCItemResource item;
    private final JDBCStatements jdbc;
    private final JSONStreams json;
    /**
     * Builds the catalog, OpenAPI and describes URLs, and through isItemMetadata also decides
     * whether a path names an item.
     */
    private final CatalogHyperlinks links = new CatalogHyperlinks();
    private final Statement module;
    private final Statement object;
    private final PathTemplates paths;
    private final ResourceModulePatterns routes;

    @Inject
    public MetadataCatalogItemsServlet(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts,
            ResourceModulePatterns routes, PathTemplates paths, JDBCCollectionResources resources, JSONStreams json) {
        this.conn = conn;
        this.jdbc = jdbc;
        // Both lookups take one Number parameter named id, which module() and object() bind from
        // Service.id, the handler_id of the matched row.
        this.candidate = stmts.query().append(CANDIDATES).build();
        this.module = stmts.query().append(MODULE).parameter("id", Number.class)
                .build();
        this.object = stmts.query().append(OBJECT).parameter("id", Number.class)
                .build();
        this.routes = routes;
        this.paths = paths;
        this.item = resources.item().itemFilter(new ConcreteResource(routes)).parent(this.links.metadataCatalog())
                .build();
        this.json = json;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A slash is prepended before matching against route patterns; a path parameter of hr/emp/
        // becomes the lookup path /hr/emp/.
        String path = "/" + this.paths.matchedTemplate(request).parameters().get("path");
        MetadataCatalogItemsServlet.Service service = service(path);
        // No published GET service matched, so the request ends in NotFoundException instead of
        // producing a body.
        if (service == null) {
            throw new NotFoundException(new Reason[0]);
        }
        // Both object kinds share one renderer, which branches on isItem later; MODULE falls to
        // the default branch.
        switch (service.type) {
        case OBJECT_ITEM:
        case OBJECT_COLLECTION:
            object(request, response, service);
            break;
        default:
            module(request, response, service);
        }
    }

    private void module(HttpServletRequest request, HttpServletResponse response, MetadataCatalogItemsServlet.Service service) throws IOException {
        BindableQuery query = null;
        ResultSet rs = null;
        try {
            // Looks up the module prefix and template of the handler. The result set is handed
            // unread to the item generator, which decides how rows become JSON.
            query = this.jdbc.query(this.conn, this.module);
            ImmutableMap<String, Object> parameters = Immutables.maps().builder()
                    .add("id", service.id).build();
            query.bind(parameters);
            rs = query.executeQuery();
            // Set before the generator can obtain the writer, because a servlet response fixes its
            // character encoding once getWriter has been called.
            response.setContentType(ContentTypes.JSON.mediaType());
            this.item.generate(request, response, rs);
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            // Runs whether or not generation failed, so the cursor and query are released even
            // when an exception propagates.
            Closeables.close(new Object[] { rs, query });
        }
    }

    private void object(HttpServletRequest request, HttpServletResponse response, MetadataCatalogItemsServlet.Service service) throws IOException {
        // primaryKeys and members keep the query's column_id order. memberAliasing starts with
        // each column mapped to null so that generateAliasings can compute an alias for every
        // name.
        List<String> primaryKeys = new ArrayList<>();
        Map<String, String> members = new LinkedHashMap<>();
        Map<String, String> memberAliasing = new HashMap<>();
        BindableQuery query = null;
        ResultSet rs = null;
        try {
            query = this.jdbc.query(this.conn, this.object);
            ImmutableMap<String, Object> parameters = Immutables.maps().builder()
                    .add("id", service.id).build();
            query.bind(parameters);
            rs = query.executeQuery();
            while (rs.next()) {
                String column = rs.getString("column_name");
                memberAliasing.put(column, null);
                String datatype = rs.getString("data_type");
                // is_pk_field counts the primary-key constraint columns matching this column, so
                // any value above zero marks a key column; a count of 1 adds the column to
                // primaryKeys.
                int count = rs.getInt("is_pk_field");
                if (count > 0) {
                    primaryKeys.add(column);
                }
                // Because members is a LinkedHashMap, members are written out in the same
                // column_id order the query returned.
                members.put(column, datatype);
            }

            // The returned map replaces the placeholder one; getAlias later translates each column
            // name through it.
            memberAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING,
                    memberAliasing);
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            // Every row has already been copied into the maps, so the cursor can be closed before
            // any output is written.
            Closeables.close(new Object[] { rs, query });
        }
        UriRequest uri = UriRequest.uriRequest(request);
        String path = service.path;
        // isItem chooses which canonical link is built and whether the describes link is added.
        boolean isItem = MetadataCatalogItemsServlet.ServiceType.OBJECT_ITEM == service.type;
        // Set before getWriter below, since a content type set afterwards no longer changes the
        // writer's encoding.
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter json = this.json.jsonWriter(response.getWriter());
        json.startObject();
        json.property("name", service.name);
        json.propertyName("primarykey");
        json.startArray();
        // Key entries are written as aliases, the same names used in members, so each key can be
        // matched to its member.
        for (String primaryKey : primaryKeys) {
            json.value(AliasingGenerator.getAlias(memberAliasing, primaryKey));
        }
        json.endArray();
        json.propertyName("members");
        json.startArray();
        for (Map.Entry<String, String> member : members.entrySet()) {
            json.startObject();
            json.property("name", AliasingGenerator.getAlias(memberAliasing, member.getKey()));
            json.property("type", member.getValue());
            json.endObject();
        }
        json.endArray();
        json.propertyName("links");
        json.startArray();
        json.startObject();
        json.property("rel", "collection");
        // The collection link always points at the catalog root, whatever service was matched.
        json.property("href", uri.resolveLocation(this.links.metadataCatalog()));
        json.property("mediaType", ContentTypes.JSON.mediaType());
        json.endObject();
        json.startObject();
        json.property("rel", "canonical");
        // For OBJECT_ITEM, service.path holds the value from isItemMetadata rather than the
        // request path, so both kinds link to the matched route.
        json.property("href", uri.resolveLocation(this.links.metadataCatalog(path, isItem)));
        json.property("mediaType", ContentTypes.JSON.mediaType());
        json.endObject();
        json.startObject();
        json.property("rel", "alternate");
        // The alternate link points to the OpenAPI description for the service's base path and
        // carries the OpenAPI media type.
        json.property("href", uri.resolveLocation(this.links.openApiCatalog(service.basePath)));
        json.property("mediaType", ContentTypes.OPEN_API_JSON.mediaType());
        json.endObject();
        // Only a collection gets a describes link; an item response ends with the alternate link.
        if (!isItem) {
            json.startObject();
            json.property("rel", "describes");
            json.property("href", uri.resolveLocation(this.links.describes(path)));
            json.endObject();
        }

        json.endArray();
        json.endObject();
        // Pushes the buffered JSON to the response; nothing else writes to this writer.
        json.flush();
    }

    /**
     * Finds the published GET service whose route pattern matches the path.
     */
    private MetadataCatalogItemsServlet.Service service(String path) {
        BindableQuery query = null;
        ResultSet rs = null;
        try {
            // Rows arrive ordered by base_path and then pattern, and the first match returns. If
            // two services yield the same route pattern, the one earlier in that order wins.
            query = this.jdbc.query(this.conn, this.candidate);
            rs = query.executeQuery();
            while (rs.next()) {
                String basePath = rs.getString("base_path");
                String pattern = rs.getString("pattern");
                // The route pattern comes from combining base path and pattern, and it is compared
                // against the lookup path as a string.
                String routePattern = this.routes.servicePattern(basePath, pattern).toString();
                // Gives the path in the form isItemMetadata derives when the request is an item
                // request, or null otherwise; it depends only on path.
                String itemObjectPath = this.links.isItemMetadata(path);
                String name = rs.getString("name");
                Number id = (Number) rs.getObject("handler_id");
                String sourceType = rs.getString("source_type");
                boolean isObjectResource = BuiltInResourceGenerators.isObjectGenerator(sourceType);
                if (isObjectResource) {
                    // A collection match requires the path not to be in item form, so an item
                    // request never resolves to the bare collection.
                    if (itemObjectPath == null && routePattern.equals(path)) {
                        return new MetadataCatalogItemsServlet.Service(
                                MetadataCatalogItemsServlet.ServiceType.OBJECT_COLLECTION, name, basePath, path, id);
                    }

                    // An item request matches when the value from isItemMetadata equals this
                    // route, and the Service then carries that value as its path.
                    if (routePattern.equals(itemObjectPath)) {
                        return new MetadataCatalogItemsServlet.Service(
                                MetadataCatalogItemsServlet.ServiceType.OBJECT_ITEM, name, basePath, itemObjectPath, id);
                    }
                } else if (routePattern.equals(path)) {
                    return new MetadataCatalogItemsServlet.Service(
                            MetadataCatalogItemsServlet.ServiceType.MODULE, name, basePath, path, id);
                }
            }

            // Reached when no row matched or the query returned no rows; doGet turns this null
            // into NotFoundException.
            return null;
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            Closeables.close(new Object[] { rs, query });
        }
    }

    /**
     * Only published GET services are candidates, and handler_id becomes Service.id.
     */
    private static final String CANDIDATES = "select name, base_path, pattern, source_type, handler_id from user_ords_services where method = 'GET' and status = 'PUBLISHED' order by base_path, pattern";
    /**
     * Follows the handler to its template and the template to its module, returning the module
     * prefix and template for that one handler.
     */
    private static final String MODULE = "select m.uri_prefix base_path, t.uri_template pattern from user_ords_handlers h, user_ords_templates t, user_ords_modules m where h.id = :id and h.template_id = t.id and t.module_id = m.id";
    /**
     * Lists the columns of the table named by the enabled object's parsing_object in column_id
     * order. The subquery counts matching primary-key constraint columns as is_pk_field.
     */
    private static final String OBJECT = "SELECT t.column_name, t.data_type, (SELECT count(*) FROM user_cons_columns cc, user_constraints c WHERE c.constraint_type = 'P' AND cc.table_name = t.table_name AND cc.column_name = t.column_name AND c.constraint_name = cc.constraint_name) is_pk_field FROM user_tab_columns t, user_ords_enabled_objects o WHERE t.table_name = o.parsing_object AND o.id = :id order by t.column_id";

    private static final long serialVersionUID = 653007099592405407L;

    /**
     * Immutable result of the lookup. path is the request path for MODULE and OBJECT_COLLECTION,
     * and the value from isItemMetadata for OBJECT_ITEM.
     */
    private static class Service {
        final Number id;
        final String name;
        final String basePath;
        final String path;
        final MetadataCatalogItemsServlet.ServiceType type;

        Service(MetadataCatalogItemsServlet.ServiceType type, String name, String basePath, String path, Number id) {
            this.type = type;
            this.name = name;
            this.basePath = basePath;
            this.path = path;
            this.id = id;
        }
    }

    /**
     * Chooses the renderer in doGet and, for object kinds, which links object() writes.
     */
    private enum ServiceType {
        MODULE, OBJECT_COLLECTION, OBJECT_ITEM;
    }
}
