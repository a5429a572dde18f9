/*
 * Signals that a request matched no URL mapping, raising it as a not-found error whose reason is
 * keyed to the "request" field.
 */
package oracle.dbtools.url.mapping.filter;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.url.mapping.URLMappingMessages;

public class URLMappingNotFoundException extends NotFoundException {

	private static final long serialVersionUID = 7322982927835156785L;

	public URLMappingNotFoundException(ServletRequest request) {
		super(reason(request));
	}

	private static Reason reason(ServletRequest request) {
		// The text is the translatable URL_MAPPING_NOT_FOUND message, given an empty argument.
		return Reason.reason("request", new TranslatableMessage(URLMappingMessages.class, "URL_MAPPING_NOT_FOUND", ""));				
	}

}
