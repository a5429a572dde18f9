package oracle.dbtools.http.cookies;

/**
 * A cookie: a name and a value.
 */
public interface HttpCookie
{
    /**
     * Looked up by exact, case-sensitive match in HttpCookies.
     */
    String name();

    String value();
}
