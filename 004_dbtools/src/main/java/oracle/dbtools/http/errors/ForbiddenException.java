/*
 * Signals an HTTP 403 response, optionally wrapping a cause, with any number of reasons.
 */
package oracle.dbtools.http.errors;

public class ForbiddenException extends ServletResponseException {
	public ForbiddenException(Reason... reasons) {
		super(403, reasons);
	}

	public ForbiddenException(Throwable cause, Reason... reasons) {
		super(403, cause, reasons);
	}

	private static final long serialVersionUID = 4090861851979509802L;
}
