/*
 * Signals a 503 status, with or without a cause; its reasons end up in the error-reason header
 * when serviced.
 */
package oracle.dbtools.http.errors;

public class ServiceUnavailableException extends ServletResponseException {
    public ServiceUnavailableException(Throwable cause, Reason... reasons) {
        super(503, cause, reasons);
    }

    public ServiceUnavailableException(Reason... reasons) {
        super(503, reasons);
    }

    private static final long serialVersionUID = 6724368372941958839L;
}
