package oracle.dbtools.http.cookies.messages;

/**
 * The kinds of status message shown to a user after an action.
 */
public enum StatusType
{
    /**
     * Reordering the constants changes their ordinal values and their natural order.
     */
    INFO, SUCCESS, WARNING, ERROR
}
