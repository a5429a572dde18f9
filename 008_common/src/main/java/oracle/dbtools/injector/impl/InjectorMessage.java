/*
 * Turns a message key, an English fallback text and its arguments into display text on demand.
 * Arguments are fixed as strings when the object is built: classes by name, everything else
 * through String.valueOf. The pattern is looked up in the bundle through the given class loader
 * only when toString runs, and is then formatted with MessageFormat.
 */
package oracle.dbtools.injector.impl;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.injector.InjectorLocalizable;

/**
 * A message of the injector: the text of its key in the {@code InjectorMessages} bundle of the
 * preferred locale, else the English text given, formatted with the arguments.
 */
final class InjectorMessage implements InjectorLocalizable
{
    InjectorMessage(ClassLoader loader, String key, String text, Object... arguments)
    {
        // With no loader given, the bundle is searched through the loader that loaded this class.
        this.loader = loader == null ? InjectorMessage.class.getClassLoader() : loader;
        this.key = key;
        this.text = text;
        this.arguments = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            Object argument = arguments[i];
            // Class names are used rather than Class.toString, so {0} shows java.lang.String
            // instead of class java.lang.String; a null argument becomes the text null.
            this.arguments[i] = argument instanceof Class ? ((Class<?>)argument).getName() : String.valueOf(argument);
        }
    }

    @Override
    public String toString(Iterable<Locale> localePreference)
    {
        Iterator<Locale> locales = localePreference == null ? null : localePreference.iterator();
        // Only the first preferred locale is tried, and ResourceBundle applies its own fallbacks;
        // a null or empty preference uses the JVM default locale.
        Locale locale = locales != null && locales.hasNext() ? locales.next() : Locale.getDefault();
        String pattern = text;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, loader);
            if (bundle.containsKey(key)) {
                pattern = bundle.getString(key);
            }
        }
        catch (MissingResourceException e) {
            // No bundle: the English text is used.
        }
        // MessageFormat reads single quotes as escapes, so bundle and fallback patterns both have
        // to double them.
        return new MessageFormat(pattern, locale).format(arguments);
    }

    @Override
    public String toString()
    {
        return toString(null);
    }

    private final Object[] arguments;

    private final String key;

    private final ClassLoader loader;

    private final String text;

    private static final String BUNDLE = "oracle.dbtools.injector.InjectorMessages";
}
