package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;

/**
 * Error thrown when an item does not exist when accessed through JDBC.
 * 
 */
public class JDBCItemDoesNotExistException extends NotFoundException {

	/**
	 * Carries no reasons; the not-found status comes from NotFoundException.
	 */
	public JDBCItemDoesNotExistException() {
		super(new Reason[0]);
	}
}
