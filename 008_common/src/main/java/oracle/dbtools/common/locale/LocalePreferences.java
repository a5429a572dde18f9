package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Works out the languages a request prefers, from its {@code Accept-Language} header.
 */
@Provides
public class LocalePreferences
{
    @Inject
    public LocalePreferences()
    {
    }

    /**
     * The locales of the request, most preferred first; the default locale when the request names
     * none.
     */
    public LocalePreference preference(final HttpServletRequest request)
    {
        final List<Locale> locales = new ArrayList<Locale>();
        // The header is checked first because getLocales gives the server's default locale when
        // the request sends no Accept-Language header.
        if (request != null && request.getHeader("Accept-Language") != null)
        {
            final Enumeration<Locale> requested = request.getLocales();
            while (requested != null && requested.hasMoreElements())
            {
                locales.add(requested.nextElement());
            }
        }
        if (locales.isEmpty())
        {
            // The shared DEFAULT, whose locale was fixed when that class was loaded.
            return LocalePreference.DEFAULT;
        }
        return new LocalePreference(locales);
    }

    /**
     * Shared instance for code outside dependency injection.
     */
    public static final LocalePreferences INSTANCE = new LocalePreferences();
}
