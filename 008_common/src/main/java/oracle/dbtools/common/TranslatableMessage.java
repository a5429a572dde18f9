package oracle.dbtools.common;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message identified by a key of the resource bundle that has the name of a messages class
 * (e.g. {@code oracle.dbtools.common.CommonMessages} for {@code CommonMessages.class}). The bundle
 * text is formatted with {@link MessageFormat}; when the bundle or key is missing, the inline text
 * given by the caller is used instead, and when that is empty, the key itself.
 */
public class TranslatableMessage implements Translatable, Serializable
{
    /**
     * A message that is not translated: the text as it is.
     */
    public TranslatableMessage(final String text)
    {
        this(null, null, text);
    }

    public TranslatableMessage(final Class<?> messages, final String id, final String text,
            final Object... arguments)
    {
        this.messages = messages;
        this.id = id;
        this.text = text;
        // Copied so that later changes to the caller's array do not alter the message. Null
        // becomes no arguments.
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    /**
     * The text in the default locale.
     */
    @Override
    public String toString()
    {
        return toString(Arrays.asList(Locale.getDefault()));
    }

    @Override
    public String toString(final Iterable<Locale> localePreference)
    {
        final String pattern = pattern(localePreference);
        // With no arguments the pattern is returned as it is, except that a pattern containing ''
        // still goes through MessageFormat, so "it''s" becomes "it's".
        if (arguments.length == 0 && !pattern.contains("''"))
        {
            return pattern;
        }
        try
        {
            // The format locale is the first non-null preference, which may differ from the locale
            // whose bundle was found.
            final Locale locale = first(localePreference);
            return new MessageFormat(pattern, locale).format(arguments);
        }
        catch (final IllegalArgumentException e)
        {
            // A malformed pattern, such as an unclosed "{0", is returned unformatted instead of
            // failing.
            return pattern;
        }
    }

    private static Locale first(final Iterable<Locale> localePreference)
    {
        if (localePreference != null)
        {
            for (final Locale locale : localePreference)
            {
                if (locale != null)
                {
                    return locale;
                }
            }
        }
        return Locale.getDefault();
    }

    /**
     * The bundle text for the first preferred locale that has a bundle, else the inline text.
     */
    private String pattern(final Iterable<Locale> localePreference)
    {
        if (messages != null && id != null)
        {
            final ClassLoader loader = messages.getClassLoader();
            // Null preferences mean the default locale.
            final Iterable<Locale> locales = localePreference == null ? Arrays.asList(Locale.getDefault())
                    : localePreference;
            for (final Locale locale : locales)
            {
                final String found = lookup(loader, locale);
                if (found != null)
                {
                    return found;
                }
            }
            // The base bundle is tried only after every preferred locale.
            final String found = lookup(loader, Locale.ROOT);
            if (found != null)
            {
                return found;
            }
        }
        // An empty inline text counts as none, so the key is shown instead.
        if (text != null && !text.isEmpty())
        {
            return text;
        }
        return id == null ? "" : id;
    }

    private String lookup(final ClassLoader loader, final Locale locale)
    {
        if (locale == null)
        {
            return null;
        }
        try
        {
            final ResourceBundle bundle = ResourceBundle.getBundle(messages.getName(), locale,
                    loader == null ? ClassLoader.getSystemClassLoader() : loader,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
            // Even without fallback, getBundle can return the base bundle for a locale with no
            // file of its own. That result is treated as not found so later preferences come
            // first: with [fr, de] and only base and de files, de wins.
            if (!Locale.ROOT.equals(locale) && Locale.ROOT.equals(bundle.getLocale()))
            {
                return null;
            }
            return bundle.getString(id);
        }
        catch (final MissingResourceException e)
        {
            // A missing bundle and a missing key both count as not found.
            return null;
        }
    }

    private final Object[] arguments;
    private final String id;
    /**
     * Transient, so after deserialization messages is null and the inline text or key is used.
     */
    private final transient Class<?> messages;
    private final String text;

    private static final long serialVersionUID = 1L;
}
