package oracle.dbtools.query.filtering.impl;

/**
 * Raised when a filter expression is not valid.
 */
public class FilterSyntaxException extends Exception
{
    public FilterSyntaxException(String message)
    {
        super(message);
    }

    public FilterSyntaxException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Kept fixed so that serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = -3907441371855468217L;
}
