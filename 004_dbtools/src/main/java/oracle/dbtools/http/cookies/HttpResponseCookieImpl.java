/*
 * Keeps the settings of one cookie unchanged after construction and writes them as a servlet
 * Cookie on each add call; HttpCookies also returns one of these, with maxAge -1 and no domain or
 * path, for a cookie read from a request.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A cookie to set on a response. It is always HTTP only, so scripts in pages cannot read it.
 */
class HttpResponseCookieImpl implements HttpResponseCookie
{
    HttpResponseCookieImpl(String name, String value, long maxAge, String domain, String path)
    {
        this.name = name;
        this.value = value;
        this.maxAge = maxAge;
        this.domain = domain;
        this.path = path;
    }

    @Override
    public void add(HttpServletResponse response)
    {
        Cookie cookie = new Cookie(name, value == null ? "" : value);
        // A negative maxAge leaves the servlet default, a cookie dropped when the browser closes;
        // 0 makes the browser delete it at once.
        if (maxAge >= 0)
        {
            // The clamp keeps large values from wrapping on the cast: 3000000000 becomes
            // 2147483647, not a negative number.
            cookie.setMaxAge((int) Math.min(maxAge, Integer.MAX_VALUE));
        }
        if (domain != null)
        {
            cookie.setDomain(domain);
        }
        if (path != null)
        {
            cookie.setPath(path);
        }
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    @Override
    public String domain()
    {
        return domain;
    }

    @Override
    public long maxAge()
    {
        return maxAge;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String path()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return "HttpResponseCookieImpl [name=" + name + ", maxAge=" + maxAge + ", domain=" + domain + ", path=" + path + "]";
    }

    @Override
    public String value()
    {
        return value;
    }

    private final String domain;
    private final long maxAge;
    private final String name;
    private final String path;
    private final String value;
}
