package oracle.dbtools.common.locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resources;

/**
 * The language resources are served in, chosen from the locales a request prefers. Resources
 * are kept in one language, so every request gets the one localization, which serves the
 * resources as they are.
 */
public final class Localization
{
    private Localization()
    {
    }

    /**
     * The resources to use for this localization.
     */
    public Resources resources(final Resources resources)
    {
        // The resources are returned as given, with no lookup by language.
        return resources;
    }

    /**
     * The localization a request prefers.
     */
    public static Localization choose(final HttpServletRequest request)
    {
        return DEFAULT;
    }

    /**
     * The localization of the default locale.
     */
    public static Localization defaultLocalization()
    {
        return DEFAULT;
    }

    /**
     * The only instance; both choose and defaultLocalization return it.
     */
    private static final Localization DEFAULT = new Localization();
}
