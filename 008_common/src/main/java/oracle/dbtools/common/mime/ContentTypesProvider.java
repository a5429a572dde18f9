/*
 * Maps a path to a content type. A fixed table of common extensions is tried first, then the JDK's
 * guess from the name. One shared instance serves all callers.
 */
package oracle.dbtools.common.mime;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps file names to content types by their extension.
 */
public final class ContentTypesProvider implements ContentTypes
{
    private ContentTypesProvider()
    {
        final Map<String, String> types = new HashMap<String, String>();
        types.put("css", "text/css");
        types.put("csv", "text/csv");
        types.put("gif", "image/gif");
        types.put("htm", "text/html");
        types.put("html", "text/html");
        types.put("ico", "image/x-icon");
        types.put("jpeg", "image/jpeg");
        types.put("jpg", "image/jpeg");
        types.put("js", "application/javascript");
        types.put("json", "application/json");
        types.put("pdf", "application/pdf");
        types.put("png", "image/png");
        types.put("svg", "image/svg+xml");
        types.put("txt", "text/plain");
        types.put("woff", "font/woff");
        types.put("woff2", "font/woff2");
        types.put("xml", "text/xml");
        types.put("zip", "application/zip");
        // The table is filled only here and never changed afterwards.
        this.types = types;
    }

    @Override
    public ContentType contentTypeForPath(final CharSequence path)
    {
        if (path == null)
        {
            return null;
        }
        final String name = path.toString();
        final int slash = name.lastIndexOf('/');
        final int dot = name.lastIndexOf('.');
        // Only a dot after the last slash and not at the end marks an extension. For "a/b.JS",
        // slash is 1 and dot is 3, giving "js" after lowercasing; "v1.2/readme" and "file." skip
        // the table.
        if (dot > slash && dot < name.length() - 1)
        {
            final String known = types.get(name.substring(dot + 1).toLowerCase());
            if (known != null)
            {
                return ContentType.contentType(known);
            }
        }
        // Names without a table match fall back to URLConnection.guessContentTypeFromName, and a
        // null guess gives null.
        final String guessed = URLConnection.guessContentTypeFromName(name);
        return guessed == null ? null : ContentType.contentType(guessed);
    }

    /**
     * The shared instance.
     */
    public static ContentTypes getInstance()
    {
        return INSTANCE;
    }

    private final Map<String, String> types;

    private static final ContentTypesProvider INSTANCE = new ContentTypesProvider();
}
