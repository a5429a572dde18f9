package oracle.dbtools.common.locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resources;

/**
 * The language resources are served in, chosen from the locales a request prefers. Resources
 * are kept in one language, so every localization serves the resources as they are.
 */
public final class Localization
{
    private Localization(final LocalePreference preference)
    {
        this.preference = preference;
    }

    /**
     * The resources to use for this localization.
     */
    public Resources resources(final Resources resources)
    {
        return resources;
    }

    @Override
    public String toString()
    {
        return "Localization " + preference;
    }

    /**
     * The localization a request prefers.
     */
    public static Localization choose(final HttpServletRequest request)
    {
        final LocalePreference preference = LocalePreferences.INSTANCE.preference(request);
        if (LocalePreference.DEFAULT.equals(preference))
        {
            return DEFAULT;
        }
        return new Localization(preference);
    }

    /**
     * The localization of the default locale.
     */
    public static Localization defaultLocalization()
    {
        return DEFAULT;
    }

    private final LocalePreference preference;

    private static final Localization DEFAULT = new Localization(LocalePreference.DEFAULT);
}
