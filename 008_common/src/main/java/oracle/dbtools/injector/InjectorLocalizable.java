package oracle.dbtools.injector;

import java.util.Locale;

/**
 * A message of the injector that can be rendered in a preferred locale.
 */
public interface InjectorLocalizable
{
    /**
     * Renders the message in the first of the locales that has a translation.
     */
    String toString(Iterable<Locale> localePreference);
}
