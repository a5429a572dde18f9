/*
 * Injectable source of batch-load builders, each bound to the injected logger and JDBC connection.
 */
package oracle.dbtools.common.jdbc.batch;

import java.sql.Connection;
import java.util.logging.Logger;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class BatchLoadingProvider implements BatchLoading {

    private final Logger     log;
    private final Connection conn;

    @Inject
    BatchLoadingProvider(Logger log, Connection conn) {
        this.log = log;
        this.conn = conn;
    }

    @Override
    public BatchLoad.Builder batchLoad(String objectName) {
        // Each call returns a new builder with only the object name preset; schema, parameters and
        // aliases are left for the caller.
        return new BatchLoadImpl.Builder(log, conn).objectName(objectName);
    }

}
