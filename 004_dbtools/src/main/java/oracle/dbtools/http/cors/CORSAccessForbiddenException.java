/*
 * Forbidden error raised when a cross-origin request is refused.
 */
package oracle.dbtools.http.cors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * Access forbidden due to CORS security policy Trigger HTTP 403 error
 */
class CORSAccessForbiddenException extends ForbiddenException {
	private static final long serialVersionUID = 565612324928121257L;

	CORSAccessForbiddenException() {
        // The reason names the Origin header and carries a translatable CORSAccessDenied message
        // whose only argument is the product abbreviation.
        super(Reason.reason("Origin",
               new TranslatableMessage(HttpMessages.class, "CORSAccessDenied", "",
                       new Object[]{Version.INSTANCE.getProductAbbreviation()})));
    }
    
}
