/*
 * Holds one error message and when it happened, copying the date on the way in and on the way out,
 * so a caller cannot change the stored time.
 */
package oracle.dbtools.apex.statistics;

import java.util.Date;

/**
 * An error a gateway request ended with, and when.
 */
public class ErrorMessage
{
    public ErrorMessage(Date date, String message)
    {
        // A null date stands for the moment the message is built.
        this.date = date == null ? new Date() : new Date(date.getTime());
        this.message = message;
    }

    public Date getDate()
    {
        return new Date(date.getTime());
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return date + ": " + message;
    }

    private final Date date;

    private final String message;
}
