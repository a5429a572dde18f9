package oracle.dbtools.http;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/** http messages */
public class HttpMessages {
  /**
   * Resource bundle keys. A key absent from the bundle is not an error: lookups return it wrapped
   * in '!'.
   */
  public static final String JSONPayload_3 = "JSONPayload.3";
  public static final String ResourceNotFound = "ResourceNotFound";
  public static final String JSONPayload_2 = "JSONPayload.2";
  public static final String JSONPayload_1 = "JSONPayload.1";
  public static final String JSONPayload_0 = "JSONPayload.0";
  public static final String ContentInfected = "ContentInfected";
  public static final String InvalidCursorError = "InvalidCursorError";
  public static final String DatabaseSessionClosed = "DatabaseSessionClosed";
  public static final String PathSyntaxError = "PathSyntaxError";
  public static final String InvalidContentType = "InvalidContentType";
  public static final String CSRFTokenError = "CSRFTokenError";
  public static final String ForwardedRequests_InvalidLocation = "ForwardedRequests.InvalidLocation";
  public static final String CORSAccessDenied = "CORSAccessDenied";
  public static final String DatabaseLimitExceeded = "DatabaseLimitExceeded";
  public static final String UnexpectedError = "UnexpectedError";
  public static final String AmbiguousPathTemplate = "AmbiguousPathTemplate";
  public static final String DispatcherHookException = "DispatcherHookException";
  public static final String IllegalCharacters = "IllegalCharacters";
  public static final String DisabledService = "DisabledService";
  public static final String InsecureTransport = "InsecureTransport";
  public static final String MaxSessionsExceeded = "MaxSessionsExceeded";
  public static final String MissingContentType = "MissingContentType";

  /** The bundle name. */
  private static final String BUNDLE_NAME = "oracle.dbtools.http.HttpMessages";
  /** The instance of this class. */
  private static final HttpMessages INSTANCE = new HttpMessages();

  /** Loads the resource bundle for the default locale. */
  private HttpMessages() {
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), HttpMessages.class.getClassLoader());
  }

  /**
   * Convenience method that returns the translatable message for the specified resource bundle key.
   * 
   * @param messageId The resource bundle key.
   * @return The translatable message for the resource bundle key.
   */
  public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  /**
   * Convenience method that returns the translatable message for the specified resource bundle key with the specified arguments.
   * 
   * @param messageId The resource bundle key.
   * @param arguments The message arguments.
   * @return The translatable message for the resource bundle key.
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
    // No bundle lookup happens here, so an unknown key is not detected at this point.
    return new TranslatableMessage(HttpMessages.class, messageId, "", arguments);
  }

  /**
   * Gets the string with the specified key from the resource bundle.
   * 
   * @param key The key for the desired string
   * @return the string for the given key
   */
  protected String getStringImpl(String key) {
    String value = null;
    try {
      value = m_bundle.getString(key);
    } catch(MissingResourceException e) {
      // A missing key yields its name wrapped in '!', e.g. "!ResourceNotFound!", so the gap is
      // visible in output instead of failing the request.
      value = '!' + key + '!';
    }
    return value;
  }

  /**
   * Gets the string with the specified key from the resource bundle.
   * 
   * @param key The key for the desired string
   * @return the string for the given key
   */
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Gets the string with the specified key from the resource bundle.
   * 
   * @param key The key for the desired string
   * @return the string for the given key
   */
  public static String get(String key) {
    return getString(key);
  }

  /**
   * Gets the formatted string with the specified key from the resource bundle.
   * 
   * @param key The key for the desired string
   * @param arguments The message arguments.
   * @return the formatted string for the given key
   */
  protected String formatImpl(String key, Object... arguments) {
    String format = null;
    try {
      format = m_bundle.getString(key);
      // MessageFormat treats {n} as placeholders and single quotes as escapes. A malformed pattern
      // throws IllegalArgumentException, which is not caught. A missing key drops the arguments.
      format = MessageFormat.format(format, arguments);
    } catch(MissingResourceException e) {
      format = '!' + key + '!';
    }
    return format;
  }

  /**
   * Gets the formatted string with the specified key from the resource bundle.
   * 
   * @param key The key for the desired string
   * @return the formatted string for the given key
   */
  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Gets the integer with the specified key from the resource bundle.
   * 
   * @param key The key for the desired string
   * @return the string for the given key
   */
  public final Integer getIntegerImpl(String key) {
    String message = getStringImpl(key);
    // A single-letter value returns its character code, e.g. "A" gives 65. Any other value must
    // parse as a decimal integer, or NumberFormatException is thrown. This includes the '!key!'
    // text returned for a missing key.
    if(message.length() == 1 && Character.isLetter(message.charAt(0))) {
      return new Integer(message.charAt(0));
    }
    return Integer.valueOf(message);
  }

  /**
   * Gets the integer with the specified key from the resource bundle.
   * 
   * @param key The key for the desired integer
   * @return the integer for the given key
   */
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }

  /**
   * Returns the bundle for the specified locale.
   * 
   * @param locale the locale.
   * @return the bundle for the specified locale.
   */
  public static java.util.ResourceBundle getBundle(Locale locale) {
    // Resolved on each call, unlike getBundle(). A null locale falls back to the JVM default.
    return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null ? Locale.getDefault() : locale), HttpMessages.class.getClassLoader());
  }

  /**
   * Returns the bundle for the default locale.
   * 
   * @return the bundle for the default locale.
   */
  public static java.util.ResourceBundle getBundle() {
    // Returns the bundle fixed when the class loaded, so later changes to the default locale are
    // not reflected.
    return INSTANCE.m_bundle;
  }

  /** The resource bundle loaded in constructor. */
  private final ResourceBundle m_bundle;
}
