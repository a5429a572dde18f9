package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * Raised when a web request gets a response it cannot use; the response is kept for reporting.
 */
public class WebRequestException extends IOException
{
    public WebRequestException(final String message, final WebResponse response)
    {
        super(message);
        this.response = response;
    }

    public WebResponse response()
    {
        return response;
    }

    /**
     * Transient, so serializing the exception does not require WebResponse to be serializable.
     * After deserialization, response() returns null.
     */
    private final transient WebResponse response;

    private static final long serialVersionUID = 1L;
}
