/*
 * Checked SQL exception for a missing service alias, carrying no message.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

public class ServiceAliasMissingException extends SQLException {
	private static final long serialVersionUID = 3887481784620581562L;
}
