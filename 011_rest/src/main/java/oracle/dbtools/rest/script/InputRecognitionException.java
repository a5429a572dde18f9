package oracle.dbtools.rest.script;

/**
 * Raised when the input of a script (an XML handler script, a JSON request body...) cannot be
 * turned into a {@link oracle.dbtools.rest.script.model.Script}.
 */
public class InputRecognitionException extends Exception
{
    public InputRecognitionException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying read or parse failure as the cause, so its stack trace is not lost.
     */
    public InputRecognitionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 6123480123957843512L;
}
