/*
 * Names the internal HTTP headers passed between request handling components, each in a current
 * "X-ORDS-" form and a legacy "X-APEX-" form built from the same suffix. Readers try the current
 * name first and fall back to the legacy one, while the writer sets only the current name. Name
 * checks accept either form, in any case.
 */
package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.CharSequenceMixin;

public final class InternalHeaders extends CharSequenceMixin
{
    public static final InternalHeaders CONTEXT_PATH = new InternalHeaders("CONTEXT-PATH");
    public static final InternalHeaders FORWARD = new InternalHeaders("FORWARD");
    public static final InternalHeaders IDENTITY_DOMAIN = new InternalHeaders("IDENTITY-DOMAIN");
    public static final InternalHeaders IDENTITY_SERVICE = new InternalHeaders("IDENTITY_SERVICE");
    public static final InternalHeaders STATUS_CODE = new InternalHeaders("STATUS-CODE");
    public static final InternalHeaders HOOK_USER = new InternalHeaders("HOOK-USER");
    public static final InternalHeaders HOOK_ROLES = new InternalHeaders("HOOK-ROLES");

    /**
     * Upper-casing first makes the test case-insensitive, so "x-ords-anything" and
     * "X-Apex-anything" both count. Any header with either prefix qualifies, not just the
     * constants declared here.
     */
    public static boolean isInternalHeader(final CharSequence name)
    {
        final String text = name.toString().toUpperCase();
        return text.startsWith(_PREFIX) || text.startsWith(_LEGACY_PREFIX);
    }

    /**
     * Both prefixes are compile-time constant strings, so the constants above can use them even
     * though they are declared later in the class.
     */
    private static final String _LEGACY_PREFIX = "X-APEX-";
    private static final String _PREFIX = "X-ORDS-";

    private static final long serialVersionUID = -1229014218998088064L;

    private final String legacyName;

    private InternalHeaders(final String suffix)
    {
        super(_PREFIX + suffix);
        legacyName = _LEGACY_PREFIX + suffix;
    }

    /**
     * When both headers are present the current name wins, and the result is null only if neither
     * header is set.
     */
    public String get(final HttpServletRequest request)
    {
        final String value = request.getHeader(name());

        if (value == null)
        {
            // Fall-back to the legacy name.

            final String legacyValue = request.getHeader(legacyName);

            return legacyValue;
        }

        return value;
    }

    public String get(final HttpServletResponse response)
    {
        final String value = response.getHeader(name());

        if (value == null)
        {
            // Fall-back to the legacy name.

            final String legacyValue = response.getHeader(legacyName);

            return legacyValue;
        }

        return value;
    }

    /**
     * Both stored names are upper case, so the match ignores case: for FORWARD, "x-apex-forward"
     * becomes "X-APEX-FORWARD" and equals the legacy name.
     */
    public boolean matches(final CharSequence headerName)
    {
        final String text = headerName.toString().toUpperCase();

        return text.equals(name()) || text.equals(legacyName);
    }

    public String name()
    {
        return toString();
    }

    public HttpServletResponse set(final HttpServletResponse response, final String value)
    {
        response.setHeader(name(), value);

        return response;
    }
}
