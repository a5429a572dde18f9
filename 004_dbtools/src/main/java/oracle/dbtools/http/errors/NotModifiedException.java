/*
 * Signals a 304 response carrying an entity tag. service sets the ETag header from the tag's text,
 * then lets the base class finish the response.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.servlet.EntityTag;

public class NotModifiedException extends ServletResponseException {
	public NotModifiedException(EntityTag entityTag) {
		super(304);
		this.entityTag = entityTag;
	}
	
	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		final HttpServletResponse resp = (HttpServletResponse) response;
		// setHeader replaces any ETag the response already has instead of adding a second one.
		resp.setHeader(HttpHeader.ETAG.text(), entityTag.toString());
			
		return super.service(request, response);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NotModifiedException [entityTag=");
		builder.append(entityTag);
		builder.append("]");
		return builder.toString();
	}


	private final EntityTag entityTag;

	private static final long serialVersionUID = -7579977962452501292L;
}
