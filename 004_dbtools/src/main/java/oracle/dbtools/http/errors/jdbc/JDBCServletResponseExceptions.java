package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Handle known SQLExceptions generating an appropriate response
 */
public class JDBCServletResponseExceptions {

    // ORA-18: max sessions exceeded
    public static final int MAX_SESSIONS_EXCEEDED = 18;
    
    /**
     * Handle known SQLException generating an appropriate response
     * @param e the SQL exception to translate
     * @return exception for response
     */
    public static ServletResponseException handle(SQLException e) {
        // The code is read through SQLExceptions rather than e.getErrorCode(), while the
        // recoverable branch below formats e.getErrorCode() directly, so the two may differ.
        int ec = SQLExceptions.getErrorCode(e);
        switch (ec) {
        case MAX_SESSIONS_EXCEEDED:
            return new ServiceUnavailableException(e, Reason.reason("database", new TranslatableMessage(HttpMessages.class, "MaxSessionsExceeded", "")));
        default:
            // Any other recoverable error, such as a dropped connection, is reported as 503 so
            // clients may retry; everything else falls through to 500.
            if (e instanceof SQLRecoverableException) {
                return new ServiceUnavailableException(e, Reason.reason("database", new TranslatableMessage(HttpMessages.class, "DatabaseSessionClosed", "", new Object[]{Integer.toString(e.getErrorCode())})));
            }
        }
        return new InternalServerException(e);
    }

}
