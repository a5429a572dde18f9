package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * An administrator connection was requested from a container database pool; only its container
 * database administrator can be used.
 */
public class MustUseCDBAdminCredentialsException extends ConnectionPoolException
{
    MustUseCDBAdminCredentialsException(final DataSourceIdentifier id)
    {
        super(ServiceUnavailableError.BAD_CONFIGURATION, id, new TranslatableMessage(DbCommonMessages.class,
                "MUST_USE_CDB_ADMIN_CREDENTIALS", "", id.poolIdentifier().toString()));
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
        return new MustUseCDBAdminCredentialsException(id());
    }

    private static final long serialVersionUID = 1L;
}
