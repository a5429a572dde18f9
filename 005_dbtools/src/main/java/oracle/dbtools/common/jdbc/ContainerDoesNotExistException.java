package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The requested container (pluggable database) does not exist in the pool's database. It is a
 * configuration error of the pool, so a target that only tries whether a path segment names a
 * container ({@code JDBCSchemaTarget.resolve}) takes it as "no such container".
 */
public class ContainerDoesNotExistException extends ConnectionPoolConfigurationException
{
    ContainerDoesNotExistException(final DataSourceIdentifier id, final Throwable cause, final Configuration conf)
    {
        // Unlike the other pool exceptions, the message names the requested container rather than
        // the pool.
        super(ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST, id, new TranslatableMessage(DbCommonMessages.class,
                "CONTAINER_DOES_NOT_EXIST", "", id.container()), cause, conf);
    }

    @Override
    public ConnectionPoolException duplicate()
    {
        // Identifier, cause and settings are copied; the stack trace is new.
        return new ContainerDoesNotExistException(id(), getCause(), conf());
    }

    private static final long serialVersionUID = 1L;
}
