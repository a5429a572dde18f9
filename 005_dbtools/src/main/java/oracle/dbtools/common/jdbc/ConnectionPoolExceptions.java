/*
 * Turns failures raised while borrowing from a database connection pool into typed
 * ConnectionPoolException subclasses. Each carries a ServiceUnavailableError category and, in the
 * generic case, a translatable message. The public from methods call error to classify the
 * failure. It checks first whether the pool configuration is a template, then the phase of any
 * ConnectionLabelingException, then the vendor code of the root SQLException. msg works out the
 * same category again to pick a message key and its arguments. Three categories get their own
 * exception type, and notPresentExceptions exposes the types that mean a target is absent.
 */
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract class ConnectionPoolExceptions {

    private ConnectionPoolExceptions() {
        // Non instantiatable
    }

    public static ConfigurationDoesNotExistException configurationDoesNotExist(DataSourceIdentifier id) {
        return new ConfigurationDoesNotExistException(id);
    }

    /**
     * No cause is passed, so the exception has only the identifier and the pool configuration to
     * report.
     */
    public static ContainerDoesNotExistException containerDoesNotExist(DataSourceIdentifier id, Configuration poolConfiguration) {
        return new ContainerDoesNotExistException(id, null, poolConfiguration);
    }

    /**
     * The result depends on error: three categories map to dedicated exception types, and every
     * other category produces a ConnectionPoolConfigurationException carrying the category and the
     * message from msg. The message is built before the switch even when one of the three
     * dedicated types is returned, and those types do not receive it.
     */
    public static ConnectionPoolException from(DataSourceIdentifier id, Configuration conf, Throwable cause) {

        final ServiceUnavailableError error = error(id, cause, conf);
        final Translatable msg = msg(id, conf, cause);

        switch (error) {
            case SERVICE_DOES_NOT_EXIST:
                return new ServiceDoesNotExistException(id, cause, conf);
            case CONTAINER_DOES_NOT_EXIST:
                return new ContainerDoesNotExistException(id, cause, conf);
            case CONFIGURATION_IS_TEMPLATE:
                return new ConfigurationIsTemplateException(id, cause, conf);
            default:
                return new ConnectionPoolConfigurationException(error, id, msg, cause, conf);
        }
    }

    /**
     * Passes a null configuration, so error cannot detect a template pool or a wallet setting and
     * classifies only by labeling phase and SQL error code.
     */
    public static ConnectionPoolException from(DataSourceIdentifier id, ConnectionLabelingException cause) {
        return from(id, null, cause);
    }

    /**
     * Returns the static set held by this class, so callers can test whether a thrown exception's
     * class means the configuration, service or container is absent.
     */
    public static Set<Class<?>> notPresentExceptions() {
        return NOT_PRESENT_EXCEPTIONS;
    }

    /**
     * Starts from BAD_CONFIGURATION and refines it. Later checks override earlier ones, so an SQL
     * error code found on the root cause wins over the labeling phase, except in the 1017 case
     * below.
     */
    private static ServiceUnavailableError error(DataSourceIdentifier id, final Throwable cause, Configuration conf) {
        Throwable rootCause = cause;
        ServiceUnavailableError error = ServiceUnavailableError.BAD_CONFIGURATION;
        // A pool with no service in its identifier but a service name suffix in its configuration
        // is a template, and that verdict skips all cause analysis.
        boolean poolIsTemplate = id.service() == null
                && conf != null
                && conf.get("db.serviceNameSuffix") != null;
        if (poolIsTemplate)
            error = ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE;
        else {
            // A labeling failure is a wrapper: its phase sets a first category, and its own cause,
            // not the wrapper, is inspected for an SQL error code. A phase not listed here keeps
            // BAD_CONFIGURATION.
            if (cause instanceof ConnectionLabelingException) {
                rootCause = cause.getCause();

                switch (((ConnectionLabelingException) cause).phase()) {
                case SET_CONTAINER:
                    error = ServiceUnavailableError.SET_CONTAINER_FAILED;
                    break;
                case BLACKLIST:
                    error = ServiceUnavailableError.PROXY_FORBIDDEN;
                    break;
                case PROXY_TO_SCHEMA:
                    error = ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
                    break;
                }
            }

            if (rootCause instanceof SQLException) {
                SQLException sqlError = (SQLException) rootCause;
                // These cases use the private int constants of this class, not the enum values of
                // the same names.
                switch (SQLExceptions.getErrorCode(sqlError)) {
                case SERVICE_DOES_NOT_EXIST:
                    error = ServiceUnavailableError.SERVICE_DOES_NOT_EXIST;
                    break;
                case CONTAINER_DOES_NOT_EXIST:
                    error = ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST;
                    break;
                // Example: a PROXY_TO_SCHEMA labeling failure wrapping code 1017 stays
                // PROXY_NOT_AUTHORIZED, while the same code from a SET_CONTAINER failure or a bare
                // SQLException becomes INVALID_CREDENTIALS.
                case 1017:
                    // Keep a proxy authorization failure rather than reporting invalid credentials
                    error = error == ServiceUnavailableError.PROXY_NOT_AUTHORIZED
                            ? ServiceUnavailableError.PROXY_NOT_AUTHORIZED
                            : ServiceUnavailableError.INVALID_CREDENTIALS;
                    break;
                case 18:
                    error = ServiceUnavailableError.MAX_SESSIONS_EXCEEDED;
                    break;
                case 28000:
                    error = ServiceUnavailableError.ACCOUNT_LOCKED;
                    break;
                case 28001:
                    error = ServiceUnavailableError.PASSWORD_EXPIRED;
                    break;
                case 28150:
                    error = ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
                    break;
                case MISSING_PASSWORD:
                    error = ServiceUnavailableError.MISSING_PASSWORD;
                    // The wallet variant is chosen only when a configuration is present and its
                    // conf.use.wallet value, defaulting to false, parses as true. A null
                    // configuration keeps MISSING_PASSWORD.
                    if (conf != null && ((boolean) PrimitiveTypes.valueOf(conf.get("conf.use.wallet", "false"), Boolean.class)))
                        error = ServiceUnavailableError.MISSING_WALLET_PASSWORD;
                    break;
                default:
                    // No-op
                }
            }
        }
        return error;
    }

    /**
     * Classifies again with the same inputs as from, so the message and the exception type agree.
     * It then picks a DbCommonMessages key and the identifier parts that key needs.
     */
    private static Translatable msg(DataSourceIdentifier id, Configuration conf, Throwable cause) {
        final ServiceUnavailableError error = error(id, cause, conf);

        final String poolName = id.poolIdentifier().toString();
        final String schemaName = id.schema();
        final String containerName = id.container();
        final String serviceName = id.service();

        switch (error) {
        case SERVICE_DOES_NOT_EXIST:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "SERVICE_DOES_NOT_EXIST",
                    "",
                    serviceName);
        case CONTAINER_DOES_NOT_EXIST:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "CONTAINER_DOES_NOT_EXIST",
                    "",
                    containerName);
        case INVALID_CREDENTIALS:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "INVALID_CREDENTIALS",
                    "",
                    poolName);
        case PROXY_NOT_AUTHORIZED:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "PROXY_NOT_AUTHORIZED",
                    "",
                    poolName,
                    schemaName);
        // The PROXY_FORBIDDEN category is reported under the message key PROXY_BLACKLISTED.
        case PROXY_FORBIDDEN:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "PROXY_BLACKLISTED",
                    "",
                    schemaName);
        case SET_CONTAINER_FAILED:
            // Unwraps one labeling layer only when it has a cause; otherwise the message of the
            // wrapper itself is used.
            Throwable rootCause = cause;
            if (rootCause instanceof ConnectionLabelingException && rootCause.getCause() != null) {
                rootCause = rootCause.getCause();
            }
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "SET_CONTAINER_FAILED",
                    "",
                    containerName, rootCause.getMessage());
        case MAX_SESSIONS_EXCEEDED:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "MAX_SESSIONS_EXCEEDED",
                    "",
                    new Object[] { id });
        case MISSING_PASSWORD:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "MISSING_PASSWORD",
                    "",
                    new Object[] { id });
        case MISSING_WALLET_PASSWORD:
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "MISSING_WALLET_PASSWORD",
                    "",
                    new Object[] { id });
        // ACCOUNT_LOCKED, PASSWORD_EXPIRED, CONFIGURATION_IS_TEMPLATE and any other category
        // without its own case end up here with the BAD_CONFIGURATION key, the pool name and the
        // cause's message.
        default:
            // Report the underlying cause of a labeling failure
            if (cause instanceof ConnectionLabelingException)
                cause = cause.getCause();
            return new TranslatableMessage(
                    DbCommonMessages.class,
                    "BAD_CONFIGURATION",
                    "",
                    poolName, cause.getMessage());
        }
    }

    /**
     * Only types meaning that the target is absent; ConfigurationIsTemplateException and the
     * generic configuration exception are not in the set.
     */
    private static final Set<Class<?>> NOT_PRESENT_EXCEPTIONS = Arrays.asSet(ConfigurationDoesNotExistException.class, ServiceDoesNotExistException.class, ContainerDoesNotExistException.class);

    /**
     * Vendor error codes matched in error. They share names with ServiceUnavailableError values
     * but are plain ints.
     */
    private static final int CONTAINER_DOES_NOT_EXIST = 65011;

    private static final int MISSING_PASSWORD = 1005;

    private static final int SERVICE_DOES_NOT_EXIST = 12514;

}
