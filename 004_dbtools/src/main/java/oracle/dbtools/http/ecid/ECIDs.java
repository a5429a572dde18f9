package oracle.dbtools.http.ecid;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

/**
 * A provider for E-CID support.
 * 
 * <p>
 * The E-CIDs are intended to associate logging and error tracking. The use
 * of the E-CIDs is a matter of deployment strategy.
 * </p>
 * 
 *
 */
public interface ECIDs {
	/**
	 * The name of the request attribute for the {@link ECID} object one will find in each
	 * HTTP request object.
	 */
	String ECID_ATTRIBUTE_NAME = "oracle.dbtools.http.ecid";
	ECID ecid();
	HttpServletRequest addEcid(HttpServletRequest request);
	ECID ecid(HttpServletRequest request);

	default
	ECID ecid(ServletRequest req) {
		// Throws ClassCastException for a request that is not an HttpServletRequest.
		return ecid((HttpServletRequest) req);
	}

	public static ECIDs getInstance() {
		// Returns a shared static instance, usable outside dependency injection.
		return ECIDsProvider.getInstance();
	}
}
