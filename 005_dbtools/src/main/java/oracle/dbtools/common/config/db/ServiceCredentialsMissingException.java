package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * Signals that credentials for a service alias are missing.
 */
public class ServiceCredentialsMissingException extends SQLException {

    /**
     * 
     * @param serviceAlias the service alias being authenticated against.
     */
	public ServiceCredentialsMissingException(String serviceAlias) {
		
	}
}
