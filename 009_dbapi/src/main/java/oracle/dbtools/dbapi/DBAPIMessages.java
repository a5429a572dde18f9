package oracle.dbtools.dbapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message bundle access for the database API; the texts are in {@code DBAPIMessages.properties}
 * beside this class.
 */
public final class DBAPIMessages
{
    private DBAPIMessages()
    {
    }

    public static TranslatableMessage from(String messageId, Object... arguments)
    {
        return new TranslatableMessage(DBAPIMessages.class, messageId, "", arguments);
    }

    /**
     * The text of the key formatted with the arguments, or {@code !key!} when the key is missing.
     */
    public static String format(String key, Object... arguments)
    {
        try
        {
            // MessageFormat treats single quotes as escapes and braces as placeholders, even with
            // no arguments. An apostrophe in a text must therefore be written twice.
            return MessageFormat.format(getBundle().getString(key), arguments);
        }
        catch (MissingResourceException e)
        {
            // A missing key, or a missing bundle, gives "!key!" instead of throwing, e.g.
            // "!title!".
            return '!' + key + '!';
        }
    }

    public static ResourceBundle getBundle()
    {
        // Uses the default locale as it is at each call.
        return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), DBAPIMessages.class.getClassLoader());
    }

    /**
     * The text of the key, or {@code !key!} when the key is missing.
     */
    public static String getString(String key)
    {
        try
        {
            return getBundle().getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    private static final String BUNDLE_NAME = "oracle.dbtools.dbapi.DBAPIMessages"; //$NON-NLS-1$
}
