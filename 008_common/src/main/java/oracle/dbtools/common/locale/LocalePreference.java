/*
 * Holds a fixed, non-empty list of preferred locales in the order given, with the first entry as
 * the top choice.
 */
package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of preferred locales, most preferred first.
 */
public final class LocalePreference implements oracle.dbtools.plugin.api.i18n.LocalePreference
{
    /**
     * The preference of the platform's default locale alone.
     */
    public static final LocalePreference DEFAULT = new LocalePreference(Locale.getDefault());

    public LocalePreference(final Locale... locales)
    {
        this(java.util.Arrays.asList(locales));
    }

    /**
     * Null entries are skipped; an empty list falls back to the platform's default locale.
     */
    public LocalePreference(final Iterable<Locale> locales)
    {
        final List<Locale> list = new ArrayList<>();
        if (locales != null)
        {
            for (final Locale locale : locales)
            {
                if (locale != null)
                {
                    list.add(locale);
                }
            }
        }
        if (list.isEmpty())
        {
            // Guarantees at least one locale, so firstPreference never fails on an empty list;
            // (null, null) yields the default locale alone. The default is read at construction
            // time, whereas DEFAULT captured it when the class loaded.
            list.add(Locale.getDefault());
        }
        this.locales = Collections.unmodifiableList(list);
    }

    @Override
    public Locale firstPreference()
    {
        return locales.get(0);
    }

    @Override
    public Iterator<Locale> iterator()
    {
        return locales.iterator();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Order counts, so [en, fr] and [fr, en] differ. Only instances of this class can compare
        // equal, not other implementations of the interface.
        return obj instanceof LocalePreference && locales.equals(((LocalePreference) obj).locales);
    }

    @Override
    public int hashCode()
    {
        return locales.hashCode();
    }

    @Override
    public String toString()
    {
        return locales.toString();
    }

    private final List<Locale> locales;
}
