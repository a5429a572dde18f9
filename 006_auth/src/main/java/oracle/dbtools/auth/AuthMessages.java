package oracle.dbtools.auth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the authentication services, from the bundle {@code oracle.dbtools.auth.AuthMessages}.
 */
public final class AuthMessages
{
    private static final String BUNDLE_NAME = AuthMessages.class.getName();

    private AuthMessages()
    {
    }

    /**
     * @param key the message key
     * @param arguments the values for the placeholders of the message
     * @return the message in the default locale; a missing key gives the key between '!'
     */
    public static String format(String key, Object... arguments)
    {
        try
        {
            String pattern = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), AuthMessages.class.getClassLoader()).getString(key);
            return arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    /**
     * @param key the message key
     * @return the message in the default locale; a missing key gives the key between '!'
     */
    public static String getString(String key)
    {
        return format(key);
    }
}
