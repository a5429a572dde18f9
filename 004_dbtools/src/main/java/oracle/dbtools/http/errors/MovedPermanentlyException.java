/*
 * Signals a 301 redirect to a given location. service adds the Location header, then the base
 * class completes the response, and the description includes the base toString.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

public class MovedPermanentlyException extends ServletResponseException {
	public MovedPermanentlyException(String location) {
		super(301);
		this.location = location;
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		final HttpServletResponse resp = (HttpServletResponse) response;
		// Added, not set, so it sits alongside any Location header already present.
		resp.addHeader(HttpHeader.LOCATION.text(), location);
			
		return super.service(request, response);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MovedPermanentlyException [location=");
		builder.append(location);
		// Unlike FoundException, the base description is appended.
		builder.append(", toString()=");
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}
	
	private final String location;
	private static final long serialVersionUID = -783895037727353510L;
}
