package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Gives the request mapper of a local pool: a pool in folder {@code <conf>/jdbc/hr/} serves the
 * requests under the base path {@code /hr/}.
 */
class LocalPoolRequestMappers
{
    LocalPoolRequestMappers(Log log, RequestMappers mappers)
    {
        this.log = log;
        this.mappers = mappers;
    }

    RequestMapper mapper(Path poolFolder)
    {
        // The folder's last name is the base path, so /conf/jdbc/hr gives "hr".
        String basePath = poolFolder.getFileName().toString();
        RequestMapper mapper = mappers.basePath(basePath);
        log.finest("Local pool folder: " + poolFolder + " is mapped by: " + mapper);
        return mapper;
    }

    private final Log log;

    private final RequestMappers mappers;
}
