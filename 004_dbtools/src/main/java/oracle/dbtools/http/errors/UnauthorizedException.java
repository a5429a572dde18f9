/*
 * A 401 exception that adds one WWW-Authenticate header for each authentication challenge,
 * rendered with the request's locale preference. After that, the base class writes the
 * error-reason header and status. The challenges array is kept as given and exposed to subclasses.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

public class UnauthorizedException extends ServletResponseException {

    @Override
    public boolean service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        LocalePreference localePreference = LocalePreferences.INSTANCE.preference(req);

        // A null or empty challenge array adds no header, but the reasons and status are still
        // written by super.
        if (!NullOrEmpty.nullOrEmpty(this.challenges)) {
            for (AuthenticationChallenge challenge : this.challenges) {
                String text = challenge.toString(localePreference);
                resp.addHeader(HttpHeader.WWW_AUTHENTICATE.text(), text);
            }
        }

        // Challenges are added first, then the base class adds the error-reason header, sets 401
        // and returns false.
        return super.service(request, response);
    }

    public UnauthorizedException(Throwable cause,
            AuthenticationChallenge[] challenges,
            Iterable<Reason> reasons) {
        super(401, cause, reasons);
        this.challenges = challenges;
    }

    public UnauthorizedException(Throwable cause,
            AuthenticationChallenge[] challenges,
            Reason... reasons) {
        this(cause, challenges, Iterables.iterable(reasons));
    }

    protected AuthenticationChallenge[] challenges() {
        return this.challenges;
    }

    private final AuthenticationChallenge[] challenges;

    private static final long serialVersionUID = -2831003863946413982L;
}
