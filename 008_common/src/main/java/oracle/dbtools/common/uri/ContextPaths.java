package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

/**
 * Makes {@link ContextPath}s.
 */
public final class ContextPaths
{
    private ContextPaths()
    {
    }

    public static ContextPaths instance()
    {
        return INSTANCE;
    }

    /**
     * The context path of the web application.
     */
    public ContextPath contextPath(final ServletContext context)
    {
        return contextPath(context.getContextPath());
    }

    /**
     * The context path given as text; null, empty and "/" name the root context. A trailing '/'
     * is dropped and a leading one added.
     */
    public ContextPath contextPath(final String path)
    {
        String text = path == null ? "" : path.trim();
        // Every trailing slash is dropped, so "/", "//" and "" all give the empty root path, and
        // "ords/" gives "/ords".
        while (text.endsWith("/"))
        {
            text = text.substring(0, text.length() - 1);
        }
        // The empty root path gets no leading slash.
        if (!text.isEmpty() && !text.startsWith("/"))
        {
            text = "/" + text;
        }
        return new ContextPath(text);
    }

    private static final ContextPaths INSTANCE = new ContextPaths();
}
