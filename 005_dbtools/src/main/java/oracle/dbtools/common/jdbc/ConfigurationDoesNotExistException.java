/*
 * Reports, as a service-unavailable error, that a pool has no settings; it holds only the pool
 * identifier, so a copy can be rebuilt from that alone.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * No settings exist for the requested pool.
 */
public class ConfigurationDoesNotExistException extends ConnectionPoolException
{
    ConfigurationDoesNotExistException(final DataSourceIdentifier id)
    {
        // Both id and its poolIdentifier() must be non-null, because toString() is called on the
        // pool identifier to fill the message.
        super(ServiceUnavailableError.CONFIGURATION_DOES_NOT_EXIST, id, new TranslatableMessage(DbCommonMessages.class,
                "CONFIGURATION_DOES_NOT_EXIST", "", id.poolIdentifier().toString()));
    }

    /**
     * There are no settings, so there is no configuration.
     *
     * @return null
     */
    @Override
    public Configuration conf()
    {
        return null;
    }

    @Override
    public ConnectionPoolException duplicate()
    {
        // The constructor takes no cause, so a copy made from id() alone matches the original.
        return new ConfigurationDoesNotExistException(id());
    }

    private static final long serialVersionUID = 1L;
}
