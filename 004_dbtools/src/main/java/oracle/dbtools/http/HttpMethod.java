package oracle.dbtools.http;

/**
 * The HTTP methods. {@link #equals(String)} compares with method text, ignoring case, so
 * {@code HttpMethod.GET.equals(request.getMethod())} tests a request's method.
 */
public enum HttpMethod
{
    DELETE, GET, HEAD, OPTIONS, PATCH, POST, PUT, TRACE;

    /**
     * True when the text names this method, ignoring case.
     */
    public boolean equals(String method)
    {
        // This overloads equals(Object) rather than overriding it. Surrounding spaces are ignored,
        // and null never matches.
        return method != null && name().equalsIgnoreCase(method.trim());
    }

    /**
     * The method text, as in a request line.
     */
    public String method()
    {
        // Always the upper case constant name, such as GET.
        return name();
    }

    /**
     * True for methods that only read a resource: GET and HEAD, in any case.
     */
    public static boolean isRead(String method)
    {
        return GET.equals(method) || HEAD.equals(method);
    }
}
