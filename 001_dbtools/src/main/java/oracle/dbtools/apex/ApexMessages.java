/*
 * Loads one resource bundle for the default locale through a private singleton and serves strings,
 * formatted messages and integers by key through static methods that delegate to that instance. A
 * missing key comes back as the key wrapped in exclamation marks, not as an exception. The from
 * methods wrap a key and its arguments in a TranslatableMessage, and the constants at the end are
 * the keys callers pass in.
 */
package oracle.dbtools.apex;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ApexMessages {

    private final static String BUNDLE_NAME = "oracle.dbtools.apex.ApexMessages"; //$NON-NLS-1$

    private final static ApexMessages INSTANCE = new ApexMessages();
    
    /**
     * Resolved once, when the singleton is built, with this class's loader; other locales go
     * through getBundle(Locale), which loads a fresh bundle.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ApexMessages.class.getClassLoader());

    private ApexMessages() {
    }

    public static TranslatableMessage from(String messageId) {
        // An empty argument array means the message has no placeholders to fill.
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        // No bundle lookup happens here; the class, key and arguments are handed to
        // TranslatableMessage as they are.
        return new TranslatableMessage(ApexMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // For an absent key "ModApex.9" this returns "!ModApex.9!", so a missing entry shows
            // up in the output without stopping the caller.
            return '!' + key + '!';
        }
    }
    
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
    
    public static String get(String key) {
        return ApexMessages.getString(key);
    }
    
    protected String formatImpl(String key, Object... arguments) {
        try {
            // MessageFormat fills {0}, {1} and so on in order, so the pattern "Failed {0}" with
            // "x" gives "Failed x".
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        // A single letter yields its character code, so "A" gives 65. Any other text is parsed as
        // a decimal number, and a missing key's "!key!" marker throws NumberFormatException there.
        if (s.length()==1 && Character.isLetter(s.charAt(0))) {
            return new Integer((int) s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
    
    public static ResourceBundle getBundle(Locale loc) {
        // A null locale falls back to the default locale.
        return ResourceBundle.getBundle(BUNDLE_NAME, loc==null?Locale.getDefault():loc, ApexMessages.class.getClassLoader());
    }
    
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
    

    public final static String ModApex_1 = "ModApex.1";
    public final static String ModApex_0 = "ModApex.0";
    public final static String ModApex_5 = "ModApex.5";
    public final static String ModApex_4 = "ModApex.4";
    public final static String ModApex_3 = "ModApex.3";
    public final static String ModApex_2 = "ModApex.2";
}
