package oracle.dbtools.rest.resource.generator.object;

import java.sql.SQLIntegrityConstraintViolationException;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

/**
 * Reports a change to a database object that a constraint (unique key, foreign key, not null,
 * check) refused, as the client's error.
 */
final class IntegrityConstraintViolations
{
    /**
     * Only the static method is used; there are no instances.
     */
    private IntegrityConstraintViolations()
    {
    }

    /**
     * @param e the database error
     * @return a 400 error naming the violation
     */
    static ServletResponseException handle(SQLIntegrityConstraintViolationException e)
    {
        // A refused constraint is the client's error, so this is a 400 that carries the database
        // message under the reason constraint.
        return new BadRequestException(e, Reason.reason("constraint",
            ResourceGeneratorMessages.from(ResourceGeneratorMessages.CreateConstraintViolation, e.getMessage())));
    }
}
