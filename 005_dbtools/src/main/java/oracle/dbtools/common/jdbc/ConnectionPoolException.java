package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract class ConnectionPoolException extends TranslatableExceptionBase implements ServiceUnavailableTrait,
    HasConfiguration {
  /**
   * The account is locked.
   */
  public static final int ACCOUNT_LOCKED = 28000;
  /**
   * An invalid user and or password was supplied
   */
  public static final int INVALID_CREDENTIALS = 1017;
  /**
   * The maximum number of allowed sessions have been exceeded.
   */
  public static final int MAX_SESSIONS_EXCEEDED = 18;
  /**
   * The password has expired.
   */
  public static final int PASSWORD_EXPIRED = 28001;
  /**
   * A non logged in proxy has not been authorized to access the supplied proxy authentication user.
   */
  public static final int PROXY_NOT_AUTHORIZED = 28150;
  protected ConnectionPoolException(ServiceUnavailableError error, DataSourceIdentifier id, Translatable msg) {
    this(error, id, msg, null);
  }
  protected ConnectionPoolException(ServiceUnavailableError error, DataSourceIdentifier id, Translatable msg,
      Throwable cause) {
    super(msg, cause);
    this.error = error;
    this.id = id;
  }
  /**
   * A copy of this exception. Subclasses implement this method to copy any additional contextual
   * state.
   * 
   * @return the exception
   */
  public abstract ConnectionPoolException duplicate();
  /**
   * The kind of service unavailable error this exception describes.
   * 
   * @return the error
   */
  public ServiceUnavailableError error() {
    return error;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public DataSourceIdentifier id() {
    return id;
  }
  /**
   * A predicate to determine if a retry should be attempted.
   * 
   */
  public boolean isRetryable() {
    // Only session exhaustion counts as transient; every other configuration error fails at once.
    return ServiceUnavailableError.MAX_SESSIONS_EXCEEDED == error;
  }
  /**
   * A predicate to support checking a throwable for retryability.
   * 
   * @return a {@link Selector}
   */
  public static Selector<Throwable> retryableExceptions() {
    return RETRYABLE_SELECTOR;
  }
  
  private static final class RetryableConnectionPoolExceptions implements Selector<Throwable> {
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean apply(Throwable t) {
      // Any throwable that is not a ConnectionPoolException is not retryable.
      return t instanceof ConnectionPoolException && ((ConnectionPoolException) t).isRetryable();
    }
  }
  private final ServiceUnavailableError error;
  private final DataSourceIdentifier id;
  private static final RetryableConnectionPoolExceptions RETRYABLE_SELECTOR = new RetryableConnectionPoolExceptions();
  private static final long serialVersionUID = -898746002239744286L;
}
