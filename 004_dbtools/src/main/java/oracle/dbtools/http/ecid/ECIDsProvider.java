/*
 * Attaches an ECID to a request and reads it back. addEcid takes the current ECID, wraps it in an
 * ECIDPrincipal and returns a rebuilt request carrying both as attributes. ecid(request) reads the
 * first attribute, and a shared eagerly created instance serves static callers.
 */
package oracle.dbtools.http.ecid;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.ecid.ECIDPrincipals;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ECIDsProvider implements ECIDs {

	@Inject ECIDsProvider(HttpRequests requests) {
		this.requests=requests;
	}

	@Override
	public HttpServletRequest addEcid(HttpServletRequest request) {
		ECID requestEcid = ecid();
		ECIDPrincipal ecidPrincipal = new ECIDPrincipal(requestEcid);
		// Callers must use the returned request, because the attributes are set on the rebuilt
		// request, not on the one passed in.
		return requests.modify(request)
				.addAttribute(ECID_ATTRIBUTE_NAME, requestEcid)
				.addAttribute("ECID-Principal", ecidPrincipal)
				.build();
	}

	@Override
	public ECID ecid() {
		 return ECIDPrincipals.ecid();
	}

	@Override
	public ECID ecid(HttpServletRequest request) {
		// Returns null for a request that never went through addEcid.
		return (ECID)request.getAttribute(ECID_ATTRIBUTE_NAME);
	}

	public static ECIDsProvider getInstance() {
		return INSTANCE;
	}

	private final HttpRequests requests;

	private static final ECIDsProvider INSTANCE=new ECIDsProvider(HttpRequests.getInstance());
}
