/*
 * Collects the JDBCDataSource of each injected URLMappingLoader, skipping loaders that return
 * null, and exposes the first one collected as the default. The list is fixed at construction, in
 * the loaders' iteration order.
 */
package oracle.dbtools.url.mapping.db;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.url.mapping.URLMappingLoader;

@Provides
public class JDBCDataSourcesProvider implements JDBCDataSources {

    private final List<JDBCDataSource> dataSources;

    @Inject
    public JDBCDataSourcesProvider(Iterable<URLMappingLoader> loaders) {
        List<JDBCDataSource> dataSources = new ArrayList<>();
        for (URLMappingLoader loader : loaders) {
            JDBCDataSource dataSource = loader.jdbcDataSource();
            if (dataSource != null) {
                dataSources.add(dataSource);
            }
        }
        this.dataSources = dataSources;
    }

    public JDBCDataSource defaultDataSource() {
        // When no loader contributes a data source, there is no default and null is returned.
        if (dataSources.isEmpty()) {
            return null;
        } else {
            return dataSources.get(0);
        }
    }
}
