/*
 * Signals an HTTP 404 response with reasons given as varargs or an iterable, and an optional
 * cause.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.common.util.Iterables;

public class NotFoundException extends ServletResponseException {
	public NotFoundException(Reason... reasons) {
		// Passes a null cause.
		this(null, reasons);
	}

	public NotFoundException(Throwable cause, Iterable<Reason> reasons) {
		super(404, cause, reasons);
	}

	public NotFoundException(Throwable cause, Reason... reasons) {
		this(cause, Iterables.iterable(reasons));
	}

	private static final long serialVersionUID = 3035453602619576550L;
}
