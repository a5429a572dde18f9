package oracle.dbtools.cmdline;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the command line, from the bundle {@code oracle.dbtools.cmdline.CommandMessages}.
 * A key missing from the bundle gives the key between '!'.
 */
public final class CommandMessages
{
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
        // Concatenating a char with the String key gives the fallback text; for example, key
        // HELP_USAGE falls back to "!HELP_USAGE!".
        return new TranslatableMessage(CommandMessages.class, key, '!' + key + '!', arguments).toString();
    }

    /**
     * @param key the message key
     * @param arguments the values of the placeholders of the message
     * @return the message, to be rendered later in the locale of the reader
     */
    public static TranslatableMessage from(String key, Object... arguments)
    {
        // Unlike format, a missing key here gives empty text.
        return new TranslatableMessage(CommandMessages.class, key, "", arguments);
    }

    /**
     * @param key the message key
     * @return the message in the default locale, placeholders left as they are
     */
    public static String getString(String key)
    {
        // No arguments are passed.
        return format(key);
    }
}
