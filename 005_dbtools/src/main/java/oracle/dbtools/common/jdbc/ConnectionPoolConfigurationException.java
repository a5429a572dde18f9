/*
 * Exception for a connection pool that could not be created from its configuration; it keeps that
 * configuration for diagnostics. The static error() helper maps a failure cause to a
 * ServiceUnavailableError. It first uses the phase of a ConnectionLabelingException, then the
 * vendor error code of the underlying SQLException, and a match on the code overrides the phase
 * result. msg() turns that result into a translatable message that names the pool, schema,
 * container, service or identifier involved.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.AsAssociativeArray;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class ConnectionPoolConfigurationException extends ConnectionPoolException implements HasConfiguration {
  /**
   * Creates a service exception that describes an error related to creating a connection pool from a supplied
   * configuration.
   * 
   * @param error
   * @param id
   * @param msg
   * @param cause
   */
  ConnectionPoolConfigurationException(ServiceUnavailableError error, DataSourceIdentifier id, Translatable msg,
      Throwable cause, Configuration conf) {
    super(error, id, msg, cause);
    this.conf = conf;
  }
  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public Configuration conf() {
    return conf;
  }
  public void dump(Appendable out) {
    // Writes nothing when no configuration was captured.
    if (conf != null) {
      try {
        out.append(this.getMessage());
        out.append("\n");
        AssociativeArrays.dump(AsAssociativeArray.asAssociativeArray(conf), out);
      } catch (IOException ioe) {
        // An IOException from the Appendable is rethrown unchecked.
        throw new RuntimeException(ioe);
      }
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public ConnectionPoolException duplicate() {
    // The copy shares the same configuration instance and does not clone it.
    return new ConnectionPoolConfigurationException(super.error(), super.id(), super.getTranslatableMessage(),
        super.getCause(), conf);
  }
  private static ServiceUnavailableError error(DataSourceIdentifier id, Throwable cause, Configuration conf) {
    // A labeling exception is unwrapped exactly one level; any other cause is inspected as it is.
    Throwable rootCause = cause;
    // A cause that none of the cases below matches stays BAD_CONFIGURATION.
    ServiceUnavailableError error = ServiceUnavailableError.BAD_CONFIGURATION;

    if (cause instanceof ConnectionLabelingException) {
      rootCause = cause.getCause();
      switch (((ConnectionLabelingException) cause).phase()) {
      case BLACKLIST:
        error = ServiceUnavailableError.PROXY_FORBIDDEN;
        break;
      case PROXY_TO_SCHEMA:
        // may be refined by the SQL error code below
        error = ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
        break;
      case SET_CONTAINER:
        error = ServiceUnavailableError.SET_CONTAINER_FAILED;
        break;
      default:
        // leave unwrapping as is
        break;
      }
    }
    // Code matches run after the phase mapping and replace it: a SET_CONTAINER failure whose SQL
    // code is CONTAINER_DOES_NOT_EXIST ends as CONTAINER_DOES_NOT_EXIST.
    if (rootCause instanceof SQLException) {
      SQLException sqlError = (SQLException) rootCause;
      int errorCode = SQLExceptions.getErrorCode(sqlError);
      switch (errorCode) {
      case CONTAINER_DOES_NOT_EXIST:
        error = ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST;
        break;
      case MAX_SESSIONS_EXCEEDED:
        error = ServiceUnavailableError.MAX_SESSIONS_EXCEEDED;
        break;
      case MISSING_PASSWORD:
        error = ServiceUnavailableError.MISSING_PASSWORD;
        // refine error if a wallet is in use
        if (conf!=null && PrimitiveTypes.valueOf(conf.get("conf.use.wallet", "false"), Boolean.class)) {
          error = ServiceUnavailableError.MISSING_WALLET_PASSWORD;
        }
        break;
      // A PROXY_TO_SCHEMA labeling failure that wraps code 1017 reports PROXY_NOT_AUTHORIZED,
      // while a bare 1017 reports INVALID_CREDENTIALS.
      case INVALID_CREDENTIALS:
        // keep PROXY_NOT_AUTHORIZED from the PROXY_TO_SCHEMA phase
        error = error == ServiceUnavailableError.PROXY_NOT_AUTHORIZED ? ServiceUnavailableError.PROXY_NOT_AUTHORIZED : ServiceUnavailableError.INVALID_CREDENTIALS;
        break;
      case PROXY_NOT_AUTHORIZED:
        error = ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
        break;
      case SERVICE_DOES_NOT_EXIST:
        error = ServiceUnavailableError.SERVICE_DOES_NOT_EXIST;
        break;
      // Locked or expired accounts keep the earlier result, either the one from the phase or
      // BAD_CONFIGURATION.
      case ACCOUNT_LOCKED:
      case PASSWORD_EXPIRED:
      default:
        break;
      }
    }
    return error;
  }
  private static Translatable msg(DataSourceIdentifier id, Configuration conf, Throwable cause) {
    // Requires a non-null id, because the pool identifier is read before the switch.
    ServiceUnavailableError error = error(id, cause, conf);
    String poolName = id.poolIdentifier().toString();
    String schemaName = id.schema();
    String containerName = id.container();
    String serviceName = id.service();
    switch (error) {
    case INVALID_CREDENTIALS:
      return new TranslatableMessage(DbCommonMessages.class, "INVALID_CREDENTIALS", "", poolName);
    case PROXY_NOT_AUTHORIZED:
      return new TranslatableMessage(DbCommonMessages.class, "PROXY_NOT_AUTHORIZED", "", poolName,
          schemaName);
    case PROXY_FORBIDDEN:
      // PROXY_FORBIDDEN uses the PROXY_BLACKLISTED message key and names only the schema.
      return new TranslatableMessage(DbCommonMessages.class, "PROXY_BLACKLISTED", "", schemaName);
    case CONTAINER_DOES_NOT_EXIST:
      return new TranslatableMessage(DbCommonMessages.class, "CONTAINER_DOES_NOT_EXIST", "", containerName);
    case SERVICE_DOES_NOT_EXIST:
      return new TranslatableMessage(DbCommonMessages.class, "SERVICE_DOES_NOT_EXIST", "", serviceName);
    case SET_CONTAINER_FAILED:
      Throwable rootCause = cause;
      // Uses the message of the labeling exception's cause when there is one, and otherwise the
      // exception's own message.
      if(rootCause instanceof ConnectionLabelingException && rootCause.getCause()!=null)
        rootCause = rootCause.getCause();
      return new TranslatableMessage(DbCommonMessages.class, "SET_CONTAINER_FAILED", "", containerName, rootCause.getMessage());
    case MAX_SESSIONS_EXCEEDED:
      // These three cases pass the whole identifier instead of the pool name.
      return new TranslatableMessage(DbCommonMessages.class, "MAX_SESSIONS_EXCEEDED", "", id);
    case MISSING_PASSWORD:
      return new TranslatableMessage(DbCommonMessages.class, "MISSING_PASSWORD", "", id);
    case MISSING_WALLET_PASSWORD:
      return new TranslatableMessage(DbCommonMessages.class, "MISSING_WALLET_PASSWORD", "", id);
    default:
      // Precondition: the cause must be non-null, and a labeling exception must have a cause of
      // its own, because the message is read from the result.
      if(cause instanceof ConnectionLabelingException)
        cause = cause.getCause();
      return new TranslatableMessage(DbCommonMessages.class, "BAD_CONFIGURATION", "", poolName, cause.getMessage());
    }
  }
  /**
   * May be null; dump() and the wallet check in error() test for that.
   */
  private final Configuration conf;
  /**
   * Vendor error codes compared with the result of SQLExceptions.getErrorCode(); the other codes
   * used in error() come from ConnectionPoolException.
   */
  private static final int CONTAINER_DOES_NOT_EXIST = 65011;
  private static final int MISSING_PASSWORD = 1005;
  private static final long serialVersionUID = 5137777451286089634L;
  // 12514 is not specific about the cause, so it is reported as a non-existing service
  private static final int SERVICE_DOES_NOT_EXIST = 12514;
}
