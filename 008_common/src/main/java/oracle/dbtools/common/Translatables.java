/*
 * Wraps plain strings as Translatable values that read the same whatever locales are asked for;
 * the static factory is the only way to build one, and it turns null into null instead of a
 * wrapper.
 */
package oracle.dbtools.common;

import java.io.Serializable;
import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Helpers for {@link Translatable} texts.
 */
public final class Translatables
{
    private Translatables()
    {
    }

    /**
     * Wraps text that has no translations: it reads the same in every language. Null gives null.
     */
    public static Translatable notTranslatable(final String text)
    {
        if (text == null)
        {
            return null;
        }
        return new NotTranslatable(text);
    }

    private static final class NotTranslatable implements Translatable, Serializable
    {
        NotTranslatable(final String text)
        {
            this.text = text;
        }

        @Override
        public boolean equals(final Object obj)
        {
            // Equality and hash use only the text, so two wrappers of one string match as map
            // keys; the text is never null because the factory returns early on null.
            return obj instanceof NotTranslatable && text.equals(((NotTranslatable) obj).text);
        }

        @Override
        public int hashCode()
        {
            return text.hashCode();
        }

        @Override
        public String toString()
        {
            return text;
        }

        @Override
        public String toString(final Iterable<Locale> localePreference)
        {
            // The locale preference is ignored.
            return text;
        }

        private final String text;

        private static final long serialVersionUID = 2186411350720154617L;
    }
}
