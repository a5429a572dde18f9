/*
 * Holds the message keys of the resource generator and resolves them against one properties
 * bundle. A single private instance loads that bundle for the default locale when the class
 * initialises, and the static getString, format and getInteger calls all read through it. A key
 * absent from the bundle yields the key wrapped in exclamation marks rather than an exception. The
 * two from methods do not resolve text at all; they wrap a key and its arguments in a
 * TranslatableMessage for later rendering.
 */
package oracle.dbtools.rest.resource.generator;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ResourceGeneratorMessages {

  public static final String PLSQL_DESCRIPTION = "PLSQL_DESCRIPTION"; 
  public static final String ForbiddenByDispatchHook = "ForbiddenByDispatchHook"; 
  public static final String JSON_ITEM_LABEL = "JSON_ITEM_LABEL"; 
  public static final String ResourceNotPaginated = "ResourceNotPaginated"; 
  public static final String PLSQL_LABEL = "PLSQL_LABEL"; 
  public static final String CSV_DESCRIPTION = "CSV_DESCRIPTION"; 
  public static final String ERROR_OUTBOUND_PARAMETER = "ERROR_OUTBOUND_PARAMETER"; 
  public static final String InsufficientInheritPrivileges = "InsufficientInheritPrivileges"; 
  public static final String DispatchHookError = "DispatchHookError"; 
  public static final String INVALID_CONNECTION_INJECTION = "INVALID_CONNECTION_INJECTION"; 
  public static final String JSON_FEED_LABEL = "JSON_FEED_LABEL"; 
  public static final String NoStatementFound = "NoStatementFound"; 
  public static final String DispatchHookMissing = "DispatchHookMissing"; 
  public static final String CreateConstraintViolation = "CreateConstraintViolation"; 
  public static final String DeleteMissingFilter = "DeleteMissingFilter"; 
  public static final String InvalidIdentifier = "InvalidIdentifier"; 
  public static final String JSON_QUERY_DESCRIPTION = "JSON_QUERY_DESCRIPTION"; 
  public static final String IdentifierMustBeDeclared = "IdentifierMustBeDeclared"; 
  public static final String JSON_QUERY_SINGLE_DESCRIPTION = "JSON_QUERY_SINGLE_DESCRIPTION"; 
  public static final String CSV_LABEL = "CSV_LABEL"; 
  public static final String MEDIA_DESCRIPTION = "MEDIA_DESCRIPTION"; 
  public static final String JSON_QUERY_LABEL = "JSON_QUERY_LABEL"; 
  public static final String ErrorDuringEvaluationOfResource = "ErrorDuringEvaluationOfResource"; 
  public static final String JSON_COLLECTION_LABEL = "JSON_COLLECTION_LABEL"; 
  public static final String JSON_ITEM_DESCRIPTION = "JSON_ITEM_DESCRIPTION"; 
  public static final String JSON_COLLECTION_DESCRIPTION = "JSON_COLLECTION_DESCRIPTION"; 
  public static final String JSON_QUERY_SINGLE_LABEL = "JSON_QUERY_SINGLE_LABEL"; 
  public static final String JSON_FEED_DESCRIPTION = "JSON_FEED_DESCRIPTION"; 
  public static final String ProblemRecognizingXMLModule = "ProblemRecognizingXMLModule"; 
  public static final String MEDIA_LABEL = "MEDIA_LABEL"; 
  public static final String TableViewNotFound = "TableViewNotFound"; 

  
  /**
   * Base name of the bundle; the matching properties files must be on the class loader that loaded
   * this class.
   */
  private final static String BUNDLE_NAME = "oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages"; //$NON-NLS-1$

  /**
   * Created during class initialisation, so the bundle is fixed to the default locale at that
   * moment; later changes to the default locale do not affect getString or format.
   */
  private final static ResourceGeneratorMessages INSTANCE = new ResourceGeneratorMessages();

  public static TranslatableMessage from( String messageId )
  {
    // Delegates with an empty argument array so both overloads build messages the same way.
    return from( messageId, new Object[0]);
  }

  public static TranslatableMessage from( String messageId, Object... parameters )
  {
    return new TranslatableMessage( ResourceGeneratorMessages.class, messageId, "", parameters );
  }
   
  private final ResourceBundle m_bundle;

  private ResourceGeneratorMessages ()
  {
    // If no bundle exists for this base name, getBundle throws MissingResourceException and class
    // initialisation fails.
    this.m_bundle = ResourceBundle.getBundle ( BUNDLE_NAME, Locale.getDefault(), ResourceGeneratorMessages.class.getClassLoader() );
  }

  protected String getStringImpl (final String key)
  {
    try
    {
      return this.m_bundle.getString ( key );
    }
    catch (final MissingResourceException e)
    {
      // A missing key such as "NoStatementFound" comes back as "!NoStatementFound!", which makes
      // the gap visible in output.
      return '!' + key + '!';
    }
  }

  public static String getString ( final String key)
  {
    return INSTANCE.getStringImpl ( key );
  }

  public static String get ( final String key) {
      return getString(key);
  }
  
  protected String formatImpl (final String key, final Object... args)
  {
    try
    {
      // The bundle text is a MessageFormat pattern, so {0}, {1} and so on are replaced by args in
      // order. Exceptions from a malformed pattern are not caught here.
      return MessageFormat.format ( this.m_bundle.getString ( key ), args );
    }
    catch (final MissingResourceException e)
    {
      // The args are dropped on this fallback; only the key is shown.
      return '!' + key + '!';
    }
  }
  
  public static String format ( final String key, Object... args )
  {
    return INSTANCE.formatImpl ( key, args );
  }
  
  public final Integer getIntegerImpl (final String key)
  {
    final String s = this.getStringImpl ( key );
    // A single letter becomes its character code: "S" gives 83. A single digit such as "7" is not
    // a letter, so it is parsed instead and gives 7.
    if (s.length () == 1 && Character.isLetter ( s.charAt(0) ) )
    {
      return new Integer( s.charAt ( 0 ) );
    }
    // Text that is not a number, including the "!key!" fallback, makes valueOf throw
    // NumberFormatException.
    return Integer.valueOf ( s );
  }

  /**
   * Retrieves an Integer (i.e., a digit or letter character) from the
   * keyed resource message. Intended for mnemonics only.
   */
  public static Integer getInteger (final String key)
  {
    return INSTANCE.getIntegerImpl ( key );
  }

  public static ResourceBundle getBundle ( Locale locale )
  {
    // Loads a fresh bundle for the given locale on each call, and treats a null locale as the
    // default locale.
    return ResourceBundle.getBundle ( BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ResourceGeneratorMessages.class.getClassLoader() );
  }

  public static ResourceBundle getBundle ()
  {
    return INSTANCE.m_bundle;
  }
}
