package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

/**
 * Turns the database errors raised while a resource generator runs its handler into error
 * responses. Well known causes (a missing table, an invalid identifier...) get a message of their
 * own; any other error is reported with its error code and the driver's message.
 */
public final class ResourceGeneratorErrors
{
    private ResourceGeneratorErrors()
    {
    }

    /**
     * @return the shared instance
     */
    public static ResourceGeneratorErrors getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param e the database error
     * @return the error response to throw
     */
    public ServletResponseException handle(SQLException e)
    {
        // A null key means the error has no message of its own.
        String key = messageKey(e);
        if (key == null)
        {
            // Errors without a specific message get the generic evaluation exception.
            return new ResourceGeneratorEvaluationException(e);
        }
        // The message receives the vendor error code and the driver's message as its two
        // arguments.
        return new InternalServerException(e,
            Reason.reason(TARGET, ResourceGeneratorMessages.from(key, e.getErrorCode(), e.getMessage())));
    }

    /**
     * Picks the message for the error codes of the vendor's database, and for the standard SQL
     * states of the same causes on other databases.
     */
    private static String messageKey(SQLException e)
    {
        // Vendor codes are checked before SQL states. Code 6550 without "PLS-00201" returns null
        // directly, so the SQL state checks below are skipped for it.
        switch (e.getErrorCode())
        {
        case 942:
            return ResourceGeneratorMessages.TableViewNotFound;
        case 904:
            return ResourceGeneratorMessages.InvalidIdentifier;
        case 6550:
            if (e.getMessage() != null && e.getMessage().contains("PLS-00201"))
            {
                return ResourceGeneratorMessages.IdentifierMustBeDeclared;
            }
            return null;
        case 6598:
            return ResourceGeneratorMessages.InsufficientInheritPrivileges;
        default:
            break;
        }
        String state = e.getSQLState();
        // SQL states are consulted only when the vendor code matched no case.
        if ("42X05".equals(state) || "42Y07".equals(state))
        {
            return ResourceGeneratorMessages.TableViewNotFound;
        }
        if ("42X04".equals(state))
        {
            return ResourceGeneratorMessages.InvalidIdentifier;
        }
        return null;
    }

    private static final String TARGET = "resource.generator.evaluation";

    /**
     * The class holds no state, so a single instance serves every caller.
     */
    private static final ResourceGeneratorErrors INSTANCE = new ResourceGeneratorErrors();
}
