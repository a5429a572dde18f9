/*
 * Exposes the pool cache over HTTP as JSON for callers holding the configuration privilege. GET on
 * the collection lists every cached pool with its validity and connection counts; GET on an item
 * adds the lifecycle state and statistics. DELETE evicts one pool or closes the whole cache. Item
 * paths carry the pool name, a two-letter pool type abbreviation and the service, separated by
 * commas, and two static maps translate between abbreviations and pool types in both directions.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Item paths look like ".../database-pools-cache/default,pu," where the last segment is the empty
 * service.
 */
@Dispatches({ @PathTemplate(name = "collection", value = "_/api/database-pools-cache/"), //
        @PathTemplate(name = "item", value = "_/api/database-pools-cache/:pool,type,service") })
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Configurations")
@Provides
public class DatabasePoolsServlet extends HttpServlet {

    private final JSONObjects jsonObjects;
    private final JSONStreams jsonStreams;
    private final PathTemplates pathTemplates;

    private final DatabasePools pools;

    @Inject
    public DatabasePoolsServlet(final DatabasePools pools, final JSONStreams jsonStreams, //
            final JSONObjects jsonObjects, final PathTemplates pathTemplates) {
        this.pools = pools;
        this.jsonStreams = jsonStreams;
        this.jsonObjects = jsonObjects;
        this.pathTemplates = pathTemplates;
    }

    // The item route evicts one pool, and any other matched template closes the whole cache; the
    // response is 204 in both cases, without checking whether anything was cached.
    @Override
    protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        final MultiMap<String, String> parameters = uriTemplate.parameters();

        switch (uriTemplate.name()) {
        case "item":
            final String poolName = parameters.get("pool");
            // An abbreviation that is not in the map gives a null pool type.
            final PoolType poolType = ABBREVIATION_POOL_TYPE.get(parameters.get("type"));
            final String service = parameters.get("service");
            // The identifier has no container, which matches the cache keys, since those are pool
            // identifiers.
            final DataSourceIdentifier id = DataSourceIdentifier.builder(poolName) //
                    .poolType(poolType) //
                    .service(service) //
                    .build();
            this.pools.destroy(id);
            break;
        default:
            this.pools.invalidateAll();
            break;
        }
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    // Parses the item path the same way as doDelete and renders either one entry or the full list.
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        final MultiMap<String, String> parameters = uriTemplate.parameters();

        switch (uriTemplate.name()) {
        case "item":
            final String poolName = parameters.get("pool");
            final PoolType poolType = ABBREVIATION_POOL_TYPE.get(parameters.get("type"));
            final String service = parameters.get("service");
            final DataSourceIdentifier id = DataSourceIdentifier.builder(poolName) //
                    .poolType(poolType) //
                    .service(service) //
                    .build();
            getItem(req, resp, id);
            break;
        default:
            getCollection(req, resp);
            break;
        }
    }

    private void endLinks(final JSONWriter json) {
        json.endArray();
    }

    // Writes {"items":[...]}, one object per cache entry. Item links resolve against the directory
    // of the request URI, so a request to ".../database-pools-cache/" plus the path "default,pu,"
    // gives ".../database-pools-cache/default,pu,".
    private void getCollection(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        try {
            URI uri = URIs.uri(req);
            URI base = uri.resolve("./");
            Appendable out = resp.getWriter();
            resp.setContentType("application/json");
            JSONWriter json = this.jsonStreams.jsonWriter(out);
            json.startObject();
            json.propertyName("items");
            json.startArray();
            for (final Map.Entry<DataSourceIdentifier, ? extends MaybeValid<DatabasePool>> entry : pools.cached()) {
                final DataSourceIdentifier id = entry.getKey();
                final String path = path(id);
                final MaybeValid<DatabasePool> pool = entry.getValue();
                json.startObject();
                json.property("id", id.toString());
                json.property("created", pool.created().toString());
                json.property("validity", pool.validity().toString().toLowerCase());
                // Valid entries report their UCP connection counts, and invalid ones report their
                // error message instead.
                if (pool.isValid()) {
                    final PoolDataSource ucp = pool.get().dataSource();
                    json.propertyName("borrowedConnectionsCount");
                    json.value(ucp.getBorrowedConnectionsCount());
                    json.propertyName("availableConnectionsCount");
                    json.value(ucp.getAvailableConnectionsCount());
                }
                else {
                    json.property("error", pool.error().getMessage());
                }
                startLinks(json);
                hyperlink(json, "self", base.resolve(path).toASCIIString());
                hyperlink(json, "edit", base.resolve(path).toASCIIString());
                endLinks(json);
                json.endObject();
            }
            json.endArray();
            json.endObject();
        }
        catch (SQLException e) {
            // SQLException from reading the UCP counts is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    // Renders one cached entry with lifecycle state and UCP statistics; only a null result from
    // the cache lookup produces 404.
    private void getItem(final HttpServletRequest req, final HttpServletResponse resp, final DataSourceIdentifier id)
            throws ServletException, IOException {
        try {
            URI uri = URIs.uri(req);
            URI base = uri.resolve("./");
            MaybeValid<DatabasePool> pool = pools.cached(id);
            if (pool == null) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
            else {
                Appendable out = resp.getWriter();
                resp.setContentType("application/json");
                JSONWriter json = this.jsonStreams.jsonWriter(out);
                json.startObject();

                json.property("id", id.toString());
                json.property("created", pool.created().toString());
                json.property("validity", pool.validity().toString().toLowerCase());
                if (pool.isValid()) {
                    DatabasePool databasePool = pool.get();
                    final UniversalConnectionPool ucp = databasePool.universalConnectionPool();
                    // A pool without a UniversalConnectionPool reports its lifecycle state as
                    // "unknown".
                    if (ucp == null) {
                        json.property("lifecycleState", "unknown");
                    }
                    else {
                        json.property("lifecycleState", ucp.getLifeCycleState().toString().toLowerCase());
                    }

                    final PoolDataSource pds = databasePool.dataSource();
                    json.propertyName("borrowedConnectionsCount");
                    json.value(pds.getBorrowedConnectionsCount());
                    json.propertyName("availableConnectionsCount");
                    json.value(pds.getAvailableConnectionsCount());

                    json.propertyName("statistics");
                    JDBCConnectionPoolStatistics statistics = pds.getStatistics();
                    // Statistics are written as a bean property map, or as null when the data
                    // source has none.
                    jsonObjects.write(json, statistics == null ? null : Maps.beanAsMap(statistics));
                }
                else {
                    json.property("error", pool.error().getMessage());
                }
                startLinks(json);
                hyperlink(json, "self", uri.toASCIIString());
                hyperlink(json, "edit", uri.toASCIIString());
                // For ".../database-pools-cache/default,pu,", resolving "./" gives the collection
                // URL ".../database-pools-cache/".
                hyperlink(json, "collection", base.toASCIIString());
                endLinks(json);
                json.endObject();
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void hyperlink(final JSONWriter json, final String rel, final String href) {
        json.startObject();
        json.property("rel", rel);
        json.property("href", href);
        json.endObject();
    }

    // Builds the item path segment; for example pool default, type ORDS_PUBLIC_USER and no service
    // give "default,pu,". A type missing from the map is appended as the text "null".
    private String path(final DataSourceIdentifier id) {
        final StringBuilder b = new StringBuilder();
        b.append(id.pool());
        b.append(',');
        b.append(_POOL_TYPE_ABBREVIATION.get(id.poolType()));
        b.append(',');
        b.append(id.service() == null ? "" : id.service());
        return b.toString();
    }

    private void startLinks(final JSONWriter json) {
        json.propertyName("links");
        json.startArray();
    }

    // Abbreviations must stay unique, because the reverse map is built with Collectors.toMap,
    // which throws IllegalStateException on a duplicate key.
    private static final Map<PoolType, String> _POOL_TYPE_ABBREVIATION = Immutables.maps().builder() //
            .add(PoolType.PLSQL, "pl") //
            .add(PoolType.APEX_LISTENER, "al") //
            .add(PoolType.APEX_REST_PUBLIC_USER, "rt") //
            .add(PoolType.ORDS_PUBLIC_USER, "pu") //
            .add(PoolType.LOCAL, "lo") //
            .add(PoolType.REMOTE, "re") //
            .build();

    // Reverse lookup used when parsing the type segment of item URLs.
    private static final Map<String, PoolType> ABBREVIATION_POOL_TYPE = _POOL_TYPE_ABBREVIATION.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getValue, c -> c.getKey()));

    private static final long serialVersionUID = -3273094406722555870L;
}
