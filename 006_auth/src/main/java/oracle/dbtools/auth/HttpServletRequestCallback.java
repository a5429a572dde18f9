package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Asks a {@link javax.security.auth.callback.CallbackHandler} for the request being
 * authenticated.
 */
public class HttpServletRequestCallback implements Callback
{
    /**
     * Stays null when the handler does not support this callback, since AuthenticatorBase.callback
     * leaves such callbacks unfilled.
     */
    private HttpServletRequest request;

    /**
     * @return the request, or null when the handler has none
     */
    public HttpServletRequest getRequest()
    {
        return request;
    }

    /**
     * @param request the request being authenticated
     */
    public void setRequest(HttpServletRequest request)
    {
        this.request = request;
    }
}
