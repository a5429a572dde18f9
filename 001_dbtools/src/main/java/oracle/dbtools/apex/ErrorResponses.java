/*
 * Static helpers for HTTP error status codes in a class that cannot be instantiated.
 */
package oracle.dbtools.apex;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

public abstract class ErrorResponses {
    private ErrorResponses() {
        super();
    }

    public static boolean isError(int sc) {
        // Accepts 4xx and 5xx codes inclusive: 404 and 599 pass, 302 and 600 fail.
        return sc >= 400 && sc <= 599;
    }

    public static ServletResponseException exception(int sc) {
        throw new ServletResponseException(sc, new Reason[0]);
    }
}
