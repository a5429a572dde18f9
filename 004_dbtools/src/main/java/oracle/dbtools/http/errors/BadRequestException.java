/*
 * Signals an HTTP 400 response, optionally wrapping a cause, with any number of reasons.
 */
package oracle.dbtools.http.errors;

public class BadRequestException extends ServletResponseException {
	public BadRequestException(Reason... reasons) {
		super(400, reasons);
	}

	public BadRequestException(Throwable cause, Reason... reasons) {
		super(400, cause, reasons);
	}

	private static final long serialVersionUID = 8459677678010300892L;
}
