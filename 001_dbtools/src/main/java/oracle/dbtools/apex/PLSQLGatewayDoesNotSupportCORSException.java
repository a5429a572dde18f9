package oracle.dbtools.apex;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;

import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * Raised for a cross origin request to the PL/SQL gateway, which does not take part in CORS; it
 * answers 403 with the reasons of the CORS check that refused the request.
 */
public class PLSQLGatewayDoesNotSupportCORSException extends ForbiddenException
{
    public PLSQLGatewayDoesNotSupportCORSException(ServletRequest request, ForbiddenException cause)
    {
        // The request is not used; the 403 carries the reasons of the cause.
        super(cause, reasons(cause));
    }

    /**
     * A null cause, or one without reasons, gives an empty array, never null.
     */
    private static Reason[] reasons(ForbiddenException cause)
    {
        List<Reason> reasons = new ArrayList<>();
        if (cause != null && cause.reasons() != null)
        {
            for (Reason reason : cause.reasons())
            {
                reasons.add(reason);
            }
        }
        return reasons.toArray(new Reason[reasons.size()]);
    }

    private static final long serialVersionUID = -7300493411553186391L;
}
