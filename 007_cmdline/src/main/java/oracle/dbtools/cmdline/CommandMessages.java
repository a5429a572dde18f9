package oracle.dbtools.cmdline;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the command line, from the bundle {@code oracle.dbtools.cmdline.CommandMessages}.
 * A key missing from the bundle gives the key between '!'.
 */
public final class CommandMessages
{
    private static final String BUNDLE_NAME = CommandMessages.class.getName();

    private CommandMessages()
    {
    }

    /**
     * @param key the message key
     * @param arguments the values of the placeholders {0}, {1}... of the message
     * @return the message in the default locale
     */
    public static String format(String key, Object... arguments)
    {
        try
        {
            String pattern = bundle().getString(key);
            if (arguments == null || arguments.length == 0)
            {
                return pattern;
            }
            return new MessageFormat(pattern, Locale.getDefault()).format(arguments);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    /**
     * @param key the message key
     * @param arguments the values of the placeholders of the message
     * @return the message, to be rendered later in the locale of the reader
     */
    public static TranslatableMessage from(String key, Object... arguments)
    {
        return new TranslatableMessage(CommandMessages.class, key, "", arguments);
    }

    /**
     * @param key the message key
     * @return the message in the default locale, placeholders left as they are
     */
    public static String getString(String key)
    {
        return format(key);
    }

    private static ResourceBundle bundle()
    {
        return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommandMessages.class.getClassLoader());
    }
}
