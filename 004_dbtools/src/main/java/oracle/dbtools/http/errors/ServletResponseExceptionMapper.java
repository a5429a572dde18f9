/*
 * Converts any throwable into a ServletResponseException and tells whether an error may point to a
 * stale mapping. mapError returns an existing response exception unchanged. Pool exceptions and
 * service-unavailable traits become 503 errors with "pool" reasons. Translatable exceptions and
 * anything else become internal server errors with an "error" reason.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.HttpMessages;

public class ServletResponseExceptionMapper {

    /**
     * True only for a ServletResponseException whose status is 503, which includes
     * ServiceUnavailableException, or for a ConnectionPoolException. A null argument fails every
     * instanceof check and yields false.
     */
    public boolean mayIndicateStaleMapping(Throwable t) {
        boolean indicatesStaleMapping;
        if (t instanceof ServletResponseException) {
            ServletResponseException see = (ServletResponseException) t;
            int status = see.statusCode();
            if (503 == status) {
                indicatesStaleMapping = true;
            } else {
                indicatesStaleMapping = false;
            }
        } else if (t instanceof ConnectionPoolException) {
            indicatesStaleMapping = true;
        } else {
            indicatesStaleMapping = false;
        }
        return indicatesStaleMapping;
    }

    /**
     * Branch order decides overlaps: a ConnectionPoolException that also has the trait or is
     * translatable takes the pool branch. The last branch calls t.getMessage(), so t must not be
     * null there.
     */
    public ServletResponseException mapError(Throwable t) {
        ServletResponseException see;
        if (t instanceof ServletResponseException) {
            see = (ServletResponseException) t;
        } else if (t instanceof ConnectionPoolException) {
            ConnectionPoolException e = (ConnectionPoolException) t;
            see = new ServiceUnavailableException(t,
                    Reason.reason("pool", e.getTranslatableMessage()));
        } else if (t instanceof ServiceUnavailableTrait) {
            Reason[] reasons = Reason.reasons("pool", t);
            see = new ServiceUnavailableException(t, reasons);
        } else if (t instanceof TranslatableException) {
            Reason reason = Reason.reason("error", ((TranslatableException) t).getTranslatableMessage());
            see = new InternalServerException(t, reason);
        } else {
            Reason reason = Reason.reason("error", new TranslatableMessage(HttpMessages.class, "UnexpectedError", "",
                    new Object[] { t.getMessage() }));
            see = new InternalServerException(t, reason);
        }
        return see;
    }
}
