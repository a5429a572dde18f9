/*
 * Wraps a SQLException raised while a generated resource is evaluated as an internal server error.
 * Its reason code is resource.generator.evaluation, and its translatable message carries the SQL
 * error code and message.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorEvaluationException extends InternalServerException {

	private static final long serialVersionUID = 2702951476899483340L;
	
	/**
	 * Package-private, so only code in this package creates it.
	 */
	ResourceGeneratorEvaluationException(SQLException cause) {
		super(cause, Reason.reason("resource.generator.evaluation", new TranslatableMessage(ResourceGeneratorMessages.class, "ErrorDuringEvaluationOfResource", "", new Object[] { SQLExceptions.getErrorCode(cause), cause.getMessage() })));
	}

}
