/*
 * Resolves message keys to localized text from one resource bundle, which is loaded once with the
 * JVM default locale when the shared instance is created. Static getters forward to that instance,
 * so every lookup reads the same bundle. A key missing from the bundle does not throw from the
 * text lookups; it comes back wrapped as !key!. Callers can also get a TranslatableMessage that
 * defers formatting, or fetch a bundle for any locale.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CommonMessages {
	
	  /**
	   * Same as the varargs form with an empty argument array, so no placeholders are filled.
	   */
	  public static TranslatableMessage from(String messageId) {
	    return from( messageId, new Object[] {});
	  }
  
	  public static TranslatableMessage from(String messageId, Object... arguments) {
	    return new TranslatableMessage(CommonMessages.class, messageId, "", arguments);
	  }
  
public static final String URIs_0 = "URIs.0";
public static final String ServiceLocator_0 = "ServiceLocator.0";
public static final String NotAvailableException_1 = "NotAvailableException.1";
public static final String Projects_1 = "Projects.1";
public static final String Provider_4 = "Provider.4";
public static final String Projects_0 = "Projects.0";
public static final String Closeables_0 = "Closeables.0";
public static final String CryptoMessage_2 = "CryptoMessage.2";
public static final String CryptoMessage_1 = "CryptoMessage.1";
public static final String CryptoMessage_0 = "CryptoMessage.0";
public static final String ConfigDir_0 = "ConfigDir.0";
public static final String Provider_14 = "Provider.14";
public static final String FormFields_0 = "FormFields.0";
public static final String Provider_13 = "Provider.13";
public static final String Provider_12 = "Provider.12";
public static final String ServiceLocator_7 = "ServiceLocator.7";
public static final String Provider_11 = "Provider.11";
public static final String ServiceLocator_6 = "ServiceLocator.6";
public static final String Provider_10 = "Provider.10";
public static final String ServiceLocator_5 = "ServiceLocator.5";
public static final String ServiceLocator_4 = "ServiceLocator.4";
public static final String Provider_8 = "Provider.8";
public static final String URIs_1 = "URIs.1";
public static final String Provider_7 = "Provider.7";
public static final String ServiceLocator_2 = "ServiceLocator.2";


	/**
	 * Eager singleton whose constructor reads the bundle, so a missing bundle makes class
	 * initialization fail with MissingResourceException.
	 */
	private static final CommonMessages INSTANCE = new CommonMessages(); 
	
	private final ResourceBundle m_bundle;

	private CommonMessages() {
		super();
		m_bundle = getBundle(Locale.getDefault());
	}
	
    private static final String BUNDLE_NAME = "oracle.dbtools.common.CommonMessages";
    
	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields its own text between exclamation marks, e.g. key Projects.0
			// gives !Projects.0!, so gaps show up in output instead of failing.
			return '!' + key + '!';
		}
	}
	
	public static String getString(String key){
		return INSTANCE.getStringImpl(key);
	}
	
	public static String get(String key){
		return getString(key);
	}
	
	protected String formatImpl(String key, Object... arguments) {
		try {
			// MessageFormat fills {0}, {1} and so on from the arguments; a missing key returns the
			// marked key without applying any arguments.
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String format(String key, Object... arguments ) {
		return INSTANCE.formatImpl(key, arguments);
	}

	
	public final Integer getIntegerImpl(String key){
			String s = getStringImpl(key);
			// A single letter is returned as its character code, e.g. value A gives 65; anything
			// else must parse as a decimal integer, or Integer.valueOf throws
			// NumberFormatException, which also happens for the !key! marker of a missing key.
			if (s.length() == 1 && Character.isLetter(s.charAt(0))){
				return new Integer(s.charAt(0));
			}
			return Integer.valueOf(s);
	}
	
	public static Integer getInteger(String key){
	    return INSTANCE.getIntegerImpl(key);
	}
	
	/**
	 * Returns the <code>ResourceBundle</code> holding these messages for the
	 * given locale, or for the platform's default locale when the locale is
	 * <code>null</code>.
	 * @see java.util.ResourceBundle#getBundle(java.lang.String, java.util.Locale, java.lang.ClassLoader)
	 *
	 * @return the <code>ResourceBundle</code>
	 */
	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, CommonMessages.class.getClassLoader());
	}
	
	public static ResourceBundle getBundle(){
		// Returns the bundle captured when the instance was built; later changes to the default
		// locale do not affect it.
		return INSTANCE.m_bundle;
	}
}
