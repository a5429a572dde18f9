package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The pool's settings are a template: they set {@code db.serviceNameSuffix}, so connections can
 * only be made once a service is named, through a path segment of the request.
 */
public class ConfigurationIsTemplateException extends ConnectionPoolException
{
    ConfigurationIsTemplateException(final DataSourceIdentifier id, final Throwable cause, final Configuration conf)
    {
        // The message names the pool identifier, so neither id nor its pool identifier may be
        // null.
        super(ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE, id, new TranslatableMessage(DbCommonMessages.class,
                "CONFIGURATION_IS_TEMPLATE", "", id.poolIdentifier().toString()), cause);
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
        // Identifier, cause and settings are copied; the stack trace is new.
        return new ConfigurationIsTemplateException(id(), getCause(), conf);
    }

    /**
     * Transient, so the settings are not serialized and conf() returns null after deserialization.
     */
    private final transient Configuration conf;
    private static final long serialVersionUID = 1L;
}
