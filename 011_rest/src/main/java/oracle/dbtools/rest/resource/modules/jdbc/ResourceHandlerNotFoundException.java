/*
 * Not-found HTTP error for a resource handler, passing an empty reason array to NotFoundException.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;

public class ResourceHandlerNotFoundException extends NotFoundException {

	public ResourceHandlerNotFoundException(RoutePattern pattern, Number handlerId) {
		super(new Reason[0]);
	}
}
