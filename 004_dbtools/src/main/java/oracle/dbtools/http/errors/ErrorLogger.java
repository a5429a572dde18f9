/*
 * Picks a log level for a throwable from its HTTP status and its cause. Servlet response
 * exceptions with a server-error status, and every throwable that is not a
 * ServletResponseException, go through logServerError. That method logs a maximum-sessions failure
 * as a warning and anything else as severe. Client-error statuses log at fine, except 404, which
 * logs at finest. Any other status, such as a redirect, also logs at finest.
 */
package oracle.dbtools.http.errors;

import java.sql.SQLException;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.plugin.api.logging.Log;

public class ErrorLogger {
	public Log log() {
		return log;
	}
	
	public void log(Throwable t) {
		if(t instanceof ServletResponseException) {
			ServletResponseException e = (ServletResponseException) t;
			int statusCode = e.statusCode();
			if(HttpStatusCode.isServerError(statusCode))
				logServerError(t);
			else if(HttpStatusCode.isClientError(statusCode)) {
				switch(statusCode) {
				case 404:
					//Too verbose
					log.finest(t);
					break;
				default:
					log.fine(t);
					break;
				}
			} else
				log.finest(t);
		} else
			logServerError(t);
	}
	
	/**
	 * True in three cases: a ServiceUnavailableException whose cause is a ConnectionPoolException
	 * carrying MAX_SESSIONS_EXCEEDED; one whose cause is a SQLException with error code
	 * MAX_SESSIONS_EXCEEDED; or a bare ConnectionPoolException carrying that error. Every other
	 * throwable or cause gives false.
	 */
	private boolean isMaxSessionsExceeded(Throwable t) {
		if(t instanceof ServiceUnavailableException) {
			ServiceUnavailableException e = (ServiceUnavailableException) t;
			Throwable cause = e.getCause();
			if(cause instanceof ConnectionPoolException) {
				ConnectionPoolException cpe = (ConnectionPoolException) cause;
				if(cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
					return true;
				}
			} else if(cause instanceof SQLException) {
				SQLException se = (SQLException) cause;
				// The code is read through SQLExceptions and compared with the constant below.
				int errorCode = SQLExceptions.getErrorCode(se);
				return MAX_SESSIONS_EXCEEDED == errorCode;
			}
		} else if(t instanceof ConnectionPoolException) {
			ConnectionPoolException cpe = (ConnectionPoolException) t;
			if(cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
				return true;
			}
		}
		return false;
	}
	
	public ErrorLogger(Log log) {
		super();
		this.log = log;
	}

	private void logServerError(Throwable t) {
		if(isMaxSessionsExceeded(t))
			//Logged as a warning only, as it can flood the log with trivial error messages
			log.warning(t);
		else
			log.severe(t);
	}
	
	private final Log log;
	
	private static final int MAX_SESSIONS_EXCEEDED = 18;
}
