package oracle.dbtools.common.errors;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for reading database error codes.
 */
public final class SQLExceptions
{
    private SQLExceptions()
    {
    }

    /**
     * The database error number of an exception. The vendor code is used when the driver set one;
     * otherwise the number is read from an "ORA-nnnnn" prefix in the message, and then from the
     * exception's causes.
     *
     * @param e the exception
     * @return the error number, or 0 when none is known
     */
    public static int getErrorCode(final SQLException e)
    {
        Throwable t = e;
        int depth = 0;
        // The depth limit stops cause chains that loop through more than one exception. Only a
        // direct self-reference is caught below.
        while (t != null && depth++ < MAX_DEPTH)
        {
            // At each level the driver's code is checked before the message. So a code in an outer
            // message wins over a vendor code on an inner cause.
            if (t instanceof SQLException && ((SQLException) t).getErrorCode() != 0)
            {
                return ((SQLException) t).getErrorCode();
            }
            final String message = t.getMessage();
            if (message != null)
            {
                // find() matches anywhere in the message, not only at its start.
                final Matcher m = ORA_CODE.matcher(message);
                if (m.find())
                {
                    // At most five digits are read, so parsing fits an int. "ORA-00942" gives 942,
                    // and "ORA-123456" gives 12345.
                    return Integer.parseInt(m.group(1));
                }
            }
            t = t.getCause() == t ? null : t.getCause();
        }
        return 0;
    }

    private static final int MAX_DEPTH = 16;

    private static final Pattern ORA_CODE = Pattern.compile("ORA-(\\d{1,5})");
}
