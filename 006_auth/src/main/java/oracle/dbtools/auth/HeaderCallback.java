package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

/**
 * Asks a {@link javax.security.auth.callback.CallbackHandler} for the value of a request header.
 */
public class HeaderCallback implements Callback
{
    private final String name;
    /**
     * Stays null until the handler sets it, and so also when the handler does not support this
     * callback.
     */
    private String value;

    /**
     * @param name the header name, matched without regard to case
     */
    public HeaderCallback(String name)
    {
        this.name = name;
    }

    /**
     * @return the header name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the header value, or null when the request does not have the header
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the header value
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
