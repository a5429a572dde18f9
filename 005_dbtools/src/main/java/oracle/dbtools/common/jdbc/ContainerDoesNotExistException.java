package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The requested container (pluggable database) does not exist in the pool's database.
 */
public class ContainerDoesNotExistException extends ConnectionPoolException
{
    ContainerDoesNotExistException(final DataSourceIdentifier id, final Throwable cause, final Configuration conf)
    {
        super(ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST, id, new TranslatableMessage(DbCommonMessages.class,
                "CONTAINER_DOES_NOT_EXIST", "", id.container()), cause);
        this.conf = conf;
    }

    @Override
    public Configuration conf()
    {
        return conf;
    }

    @Override
    public ConnectionPoolException duplicate()
    {
        return new ContainerDoesNotExistException(id(), getCause(), conf);
    }

    private final transient Configuration conf;
    private static final long serialVersionUID = 1L;
}
