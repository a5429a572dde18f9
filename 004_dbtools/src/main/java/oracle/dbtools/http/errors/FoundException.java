/*
 * Signals a 302 redirect to a given location, optionally wrapping a cause. service adds the
 * Location header and then leaves the rest of the response to the base class.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

public class FoundException extends ServletResponseException {
	public FoundException(String location) {
		this(location, null);
	}
	
	public FoundException(String location, Throwable cause) {
		super(302, cause);
		this.location = location;
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		final HttpServletResponse resp = (HttpServletResponse) response;
		// Added rather than set, so any existing Location header stays.
		resp.addHeader(HttpHeader.LOCATION.text(), location);
			
		return super.service(request, response);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FoundException [location=");
		builder.append(location);
		builder.append("]");
		return builder.toString();
	}

	private final String location;

	private static final long serialVersionUID = 3677737183894443807L;
}
