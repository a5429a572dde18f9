package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A container database administrator connection was requested from a pool that is not a container
 * database; only its administrator can be used.
 */
public class MustUseAdminCredentialsException extends ConnectionPoolException
{
    MustUseAdminCredentialsException(final DataSourceIdentifier id)
    {
        // The pool identifier is the message's argument. This counts as a configuration error.
        super(ServiceUnavailableError.BAD_CONFIGURATION, id, new TranslatableMessage(DbCommonMessages.class,
                "MUST_USE_ADMIN_CREDENTIALS", "", id.poolIdentifier().toString()));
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
        return new MustUseAdminCredentialsException(id());
    }

    private static final long serialVersionUID = 1L;
}
