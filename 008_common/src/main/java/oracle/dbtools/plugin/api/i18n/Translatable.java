package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * Text that can be rendered in the first locale of a preference list that it has a translation
 * for.
 */
public interface Translatable
{
    /**
     * The text in the most preferred locale available.
     */
    String toString(Iterable<Locale> localePreference);
}
