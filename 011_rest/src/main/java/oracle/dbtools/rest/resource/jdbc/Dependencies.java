/*
 * Bundles the logger, JSON stream factory, resource identifiers, result set helper and pagination
 * into public final fields, so builders and resources take one argument instead of five.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

public class Dependencies {
    public final ResourceIdentifiers ids;
    public final JSONStreams json;
    public final Log log;
    public final ResultSets resultSets;
    public final Pagination pagination;
    
    /**
     * Stores each argument as given without checks, so a null passed here surfaces only where that
     * field is used.
     */
    public Dependencies(Log log,
                        JSONStreams json,
                        ResourceIdentifiers ids,
                        ResultSets resultSets,
                        Pagination pagination) {
        this.log = log;
        this.json = json;
        this.ids = ids;
        this.resultSets = resultSets;
        this.pagination = pagination;
    }
}
