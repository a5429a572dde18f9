/*
 * Exception for a configuration server reply with an unexpected HTTP status, keeping the response
 * and putting the status code in its message.
 */
package oracle.dbtools.conf.remote;

import oracle.dbtools.web.client.WebRequestException;
import oracle.dbtools.web.client.WebResponse;

public class RemoteConfigurationException extends WebRequestException {

	private static final long serialVersionUID = -4171200205664242083L;

	private static String message(WebResponse response) {
		return "Failed to connect with configuration server, got HTTP status code: " + response.status();
	}

	/**
	 * Package-private so code in this package can supply its own message.
	 */
	RemoteConfigurationException(String message, WebResponse response) {
		super(message, response);
	}

	public RemoteConfigurationException(WebResponse response) {
		this(message(response), response);
	}

}
