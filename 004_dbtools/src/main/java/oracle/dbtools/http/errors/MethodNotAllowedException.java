/*
 * Signals a 405 response and lists the allowed methods in an Allow header. The header is written
 * before the base class handles the rest of the response. The methods can be passed as an iterable
 * or as varargs.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;

public class MethodNotAllowedException extends ServletResponseException {
	public MethodNotAllowedException(Iterable<String> allowedMethods) {
		super(405);
		this.allowedMethods = allowedMethods;
	}

	public MethodNotAllowedException(String... allowedMethods) {
		// Wraps the varargs array as an iterable for the main constructor.
		this(Iterables.iterable(allowedMethods));
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		final HttpServletResponse resp = (HttpServletResponse) response;
		// Joins the methods with comma and space; for example, GET and POST give "GET, POST".
		resp.addHeader(HttpHeader.ALLOW.text(), Iterables.join(allowedMethods,", "));
		return super.service(request, response);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MethodNotAllowedException [allowedMethods=");
		builder.append(allowedMethods);
		builder.append("]");
		return builder.toString();
	}
	
	private final Iterable<String> allowedMethods;

	private static final long serialVersionUID = -7256273910492883113L;
}
