package oracle.dbtools.http.cookies;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads cookies of requests and makes cookies for responses.
 */
@Provides
public class HttpCookies
{
    @Inject
    public HttpCookies()
    {
    }

    /**
     * Sets the named cookie on the response to expire at once, for the request's web application.
     */
    public void clear(HttpServletRequest request, HttpServletResponse response, String name)
    {
        // An empty value with max age 0 makes the browser drop the cookie; it must be scoped to
        // the same web application as the cookie it replaces.
        cookie(name).forRequest(request).value("").maxAge(0).build().add(response);
    }

    /**
     * A builder for a response cookie of the given name.
     */
    public HttpResponseCookie.Builder cookie(String name)
    {
        return new HttpResponseCookieBuilder().name(name);
    }

    /**
     * The named cookie of the request, or null.
     *
     * @throws MultipleCookieValueException when the request sends different values for the name
     */
    public HttpCookie cookie(HttpServletRequest request, String name) throws MultipleCookieValueException
    {
        Cookie[] cookies = request.getCookies();
        // A request without cookies, or a null name, gives null rather than an error.
        if (cookies == null || name == null)
        {
            return null;
        }
        String value = null;
        for (Cookie cookie : cookies)
        {
            if (name.equals(cookie.getName()))
            {
                // The same name sent twice with the same value is accepted; differing values throw
                // because no single value can be chosen.
                if (value != null && !value.equals(cookie.getValue()))
                {
                    throw new MultipleCookieValueException();
                }
                value = cookie.getValue();
            }
        }
        if (value == null)
        {
            return null;
        }
        // A max age of -1 means unset, and a request cookie carries no domain or path.
        return new HttpResponseCookieImpl(name, value, -1, null, null);
    }
}
