package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * An administrator connection was requested from a pool that has no administrator credentials.
 */
public class NoAdminCredentialsAvailableException extends ConnectionPoolException
{
    NoAdminCredentialsAvailableException(final DataSourceIdentifier id)
    {
        // The pool identifier is the message's argument. This counts as a configuration error.
        super(ServiceUnavailableError.BAD_CONFIGURATION, id, new TranslatableMessage(DbCommonMessages.class,
                "NO_ADMIN_CREDENTIALS", "", id.poolIdentifier().toString()));
    }

    /**
     * The settings are not at hand where this is raised.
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
        // A new instance for the same data source, carrying its own stack trace.
        return new NoAdminCredentialsAvailableException(id());
    }

    private static final long serialVersionUID = 1L;
}
