package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * The locales a client accepts, most preferred first.
 */
public interface LocalePreference extends Iterable<Locale>
{
    /**
     * The most preferred locale.
     */
    Locale firstPreference();
}
