/*
 * Signals that no configuration exists for a data source. It uses the CONFIGURATION_DOES_NOT_EXIST
 * error and a translatable message that carries the pool identifier's text. It also keeps the
 * Configuration it was raised with. duplicate() makes a new copy with the same id, cause and
 * configuration.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class ServiceDoesNotExistException extends ConnectionPoolException implements HasConfiguration {
	private final Configuration conf;
	
	/**
	 * msg(id) runs before the superclass constructor, so the id must not be null and must have a
	 * pool identifier.
	 */
	ServiceDoesNotExistException(DataSourceIdentifier id, Throwable cause, Configuration conf) {
		super(ServiceUnavailableError.CONFIGURATION_DOES_NOT_EXIST, id, msg(id), cause);
		this.conf = conf;
	}
	
	@Override
	public Configuration conf() {
		return conf;
	}
	
	@Override
	public ConnectionPoolException duplicate() {
		return new ServiceDoesNotExistException(id(), getCause(), conf);
	}
	
	private static Translatable msg(DataSourceIdentifier id) {
		// The pool identifier's toString() is the only message argument, with an empty string
		// passed beside the key.
		return new TranslatableMessage(DbCommonMessages.class, "SERVICE_DOES_NOT_EXIST", "", new Object[] { id.poolIdentifier().toString() });
	}
	
    private static final long serialVersionUID = 3188586251666942051L;
}
