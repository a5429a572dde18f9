/*
 * Signals an HTTP 500 response, optionally wrapping a cause, with any number of reasons.
 */
package oracle.dbtools.http.errors;

public class InternalServerException extends ServletResponseException {
	public InternalServerException(Throwable cause, Reason... reasons) {
		super(500, cause, reasons);
	}

	public InternalServerException(Reason... reasons) {
		super(500, reasons);
	}

	private static final long serialVersionUID = -3227169226665590423L;
}
