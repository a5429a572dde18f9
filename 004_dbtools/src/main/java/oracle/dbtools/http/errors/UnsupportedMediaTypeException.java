/*
 * Signals a 415 status, with reasons and an optional cause passed to the base class.
 */
package oracle.dbtools.http.errors;

public class UnsupportedMediaTypeException extends ServletResponseException {
    public UnsupportedMediaTypeException(Reason... reasons) {
        super(415, reasons);
    }

    public UnsupportedMediaTypeException(Throwable cause, Reason... reasons) {
        super(415, cause, reasons);
    }

    private static final long serialVersionUID = 754321447230710859L;
}
