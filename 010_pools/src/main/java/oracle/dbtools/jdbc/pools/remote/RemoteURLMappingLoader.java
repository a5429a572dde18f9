/*
 * Resolves an incoming servlet request to a URL mapping by asking the remote configuration server
 * how the request's host name maps. The load method sends the host-mapping request tagged with a
 * fresh random ECID and parses an OK response into a RemoteMapping. From that mapping it builds a
 * host-based RequestMapper and a RemotePoolLocator. A JDBCPoolURLMapper then does the final match
 * against the shared pool cache. A null result means this loader does not map the request. Non-OK
 * statuses and I/O errors are logged and also turned into null.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolURLMapper;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

@Provides
@ApplicationScoped
public class RemoteURLMappingLoader implements URLMappingLoader {

    private final DatabaseURLMappingDependencies deps;
    private final JDBCPoolCache poolCache;
    private final RemoteMappingReader reader;
    private final RemoteConfiguration remoteConfiguration;

    @Inject
    RemoteURLMappingLoader(DatabaseURLMappingDependencies deps, JDBCPoolCache poolCache, @Optional RemoteConfiguration remoteConfiguration) {
        this.deps = deps;
        this.poolCache = poolCache;
        this.remoteConfiguration = remoteConfiguration;
        this.reader = new RemoteMappingReader();
    }
    
    @Override
    public JDBCDataSource jdbcDataSource() {
        // Returns null; the pool for each request is found through the locator built in load.
        return null;
    }

    @Override
    public URLMapping load(ServletRequest request) {
        if(remoteConfiguration != null) {
            try {
                String host = request.getServerName();
                WebRequest hostMappingRequest = remoteConfiguration.mapHost(host);
                // A null request from mapHost means there is nothing to ask for this host, so the
                // method falls through and returns null.
                if(hostMappingRequest != null) {
                    // Each call gets its own random ECID on the request that is actually sent.
                    String ecid = Identifiers.randomIdentifier();
                    WebRequest hm = hostMappingRequest
                                        .modify()
                                        .ecid(ecid)
                                        .build();
                    WebResponse response = hm.call();
                    // Only 200 is accepted. Any other status, including other 2xx codes, becomes a
                    // RemoteURLMappingException, which is caught below and logged at a level
                    // chosen by its status.
                    if(response.status() == HttpServletResponse.SC_OK) {
                        // try-with-resources closes the response body even if reading or mapping
                        // fails.
                        try (InputStream content = response.body()) {
                            RemoteMapping remoteMapping = reader.readMappingResult(content);
                            RequestMapper mapper = mapper(remoteMapping);
                            JDBCPoolLocator locator = locator(remoteMapping, response.entityVersion());
                            JDBCPoolURLMapper urlMapper = new JDBCPoolURLMapper(deps, poolCache, mapper, locator);
                            URLMapping match = urlMapper.map(request);
                            return match;
                        }
                    } else {
                        throw new RemoteURLMappingException(host, response);
                    }
                }
                return null; // this mapper does not know anything about the request
            } catch (RemoteURLMappingException e) {
                e.log(deps.log);
            } catch (IOException e) {
                // Log and swallow the error, no exception propagates from this loader
                deps.log.severe(e);
            }
        }
        return null;
    }

    private JDBCPoolLocator locator(RemoteMapping mapping, HttpEntityVersion entityVersion) {
        return new RemotePoolLocator(mapping, entityVersion);
    }

    /**
     * Only the "host" rule type is handled. Any other type throws IllegalStateException, which
     * load does not catch, so it propagates to load's caller.
     */
    private RequestMapper mapper(RemoteMapping mapping) {
        MappingRule mappingRule = mapping.mappingRule;
        switch (mappingRule.type) {
        case "host": {
            RequestMapper mapper = deps.requestMappers.host(mappingRule.value);
            return mapper;
        }
        default:
            throw new IllegalStateException();
        }
    }
}
