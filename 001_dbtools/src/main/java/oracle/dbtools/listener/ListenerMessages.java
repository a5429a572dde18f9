/*
 * Looks up localized listener message text from the ListenerMessages resource bundle, which is
 * loaded once for the default locale and held in a single instance. Static helpers return raw
 * strings, MessageFormat-formatted strings or integers. A missing key yields the marker !key!
 * instead of an exception. from() builds a TranslatableMessage that names this class and a key,
 * leaving the lookup until later.
 */
package oracle.dbtools.listener;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message Bundle access for Listener
 *
 */
public class ListenerMessages {
	/**
	 * Message keys used by the ICAP exceptions.
	 */
	public static final String UnavailableException_0 = "UnavailableException.0";
	public static final String InfectedFileException_0 = "InfectedFileException.0";
	private static final String BUNDLE_NAME = "oracle.dbtools.listener.ListenerMessages";
    /**
     * Created when the class is initialised, so the bundle is read once with whatever default
     * locale is set at that moment.
     */
    private final static ListenerMessages INSTANCE = new ListenerMessages();

    private final ResourceBundle m_bundle;

    private ListenerMessages() {
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
                ListenerMessages.class.getClassLoader());
    }

    public static TranslatableMessage from( String messageId ) {
        // Passes an empty argument array, so the message has no placeholders to fill.
        return from(messageId, new Object[0]);        
    }

    public static TranslatableMessage from( String messageId, Object... arguments) {
        // The empty string is the default text passed with the message.
        return new TranslatableMessage( ListenerMessages.class, messageId, "", arguments );
    }

    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key such as Foo returns "!Foo!", which makes untranslated text visible on
            // screen without failing.
            return '!' + key + '!';
        }
    }
    
    public static String getString(String key) {
    	return INSTANCE.getStringImpl(key);
    }
    
    public static String get(String key) {
        return getString(key);
    }
    protected String formatImpl(String key, Object ...arguments) {
        try {
            // Placeholders such as {0} are filled from arguments in order. A missing key gives the
            // same !key! marker as getStringImpl.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object ...arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    
    /**
     * A single letter returns its character code, so "A" gives 65. Anything else goes through
     * Integer.valueOf, which throws NumberFormatException for non-numeric text, including the
     * !key! marker for a missing key.
     */
    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        if ( s.length() == 1 && Character.isLetter(s.charAt(0)) ) {
            return new Integer (s.charAt(0));
        }
        return Integer.valueOf(s);
    }
    
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
    
    public static ResourceBundle getBundle(Locale locale) {
    	 // Loads a fresh bundle for the given locale, falling back to the default locale when it
    	 // is null, unlike getBundle() which returns the cached one.
    	 return ResourceBundle.getBundle(BUNDLE_NAME, locale==null ? Locale.getDefault() : locale,
    			 ListenerMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
    	return INSTANCE.m_bundle;
    }
}
