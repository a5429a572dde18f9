/*
 * A runtime exception that carries an HTTP status code and reasons, and can write its own
 * response. service turns each reason that has a target into an error-reason header value, sets
 * the status and returns false without writing a body. Subclasses fix the status code and may add
 * headers before delegating to service. Reasons are held as given, either the passed Iterable or a
 * varargs array wrapped by Iterables.iterable.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.servlet.HasServletResponse;

public class ServletResponseException extends RuntimeException implements HasServletResponse, HasReasons {
    @Override
    public Iterable<Reason> reasons() {
        return reasons;
    }

    /**
     * Each reason with a non-empty target becomes a value with error=target. When its localized
     * description is non-empty after newline flattening, an extended error_description parameter
     * is added. Values are joined with ", " into one header. Reasons without a target are skipped,
     * but once any reason exists the header is still added, with an empty join if none had a
     * target.
     */
    @Override
    public boolean service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        LocalePreference localePreference = LocalePreferences.INSTANCE.preference(req);
        Iterator<Reason> reasons = reasons().iterator();
        if (reasons.hasNext()) {
            List<HttpHeaderValue> allErrors = new ArrayList<HttpHeaderValue>();
            while (reasons.hasNext()) {
                HttpHeaderValue.Builder errors = HttpHeaderValue.builder();

                Reason reason = reasons.next();
                String error = reason.target();

                if (!NullOrEmpty.nullOrEmpty(error)) {
                    errors.parameter("error", error);

                    String description = normalizeNewlines(reason.toString(localePreference));
                    if (!NullOrEmpty.nullOrEmpty(description)) {
                        errors.extendedParameter("error_description", description);
                    }

                    allErrors.add(errors.build());
                }
            }

            resp.addHeader(CustomHttpHeader.ERROR_REASON.text(), Iterables.join(allErrors, ", "));
        }
        resp.setStatus(this.statusCode);
        return false;
    }

    /**
     * Replaces each CRLF and each remaining LF with one space so the description stays on one
     * header line; "a\r\nb" becomes "a b".
     */
    private String normalizeNewlines(String value) {
        String normalized = value.replace("\r\n", " ").replace('\n', ' ');
        return normalized;
    }

    /**
     * Varargs form without a cause; the array is wrapped as an Iterable.
     */
    public ServletResponseException(int statusCode, Reason... reasons) {
        this(statusCode, null, Iterables.iterable(reasons));
    }

    public ServletResponseException(int statusCode,
            Throwable cause,
            Iterable<Reason> reasons) {
        super(cause);
        this.statusCode = statusCode;
        this.reasons = reasons;
    }

    public ServletResponseException(int statusCode,
            Throwable cause,
            Reason... reasons) {
        this(statusCode, cause, Iterables.iterable(reasons));
    }

    public int statusCode() {
        return this.statusCode;
    }

    /**
     * Built from the simple class name, the status and the reasons Iterable's own toString, e.g.
     * "ServiceUnavailableException [statusCode=503, reasons=...]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append(" [statusCode=");
        builder.append(this.statusCode);
        builder.append(", reasons=");
        builder.append(this.reasons);
        builder.append("]");
        return builder.toString();
    }

    private final Iterable<Reason> reasons;
    private final int statusCode;

    private static final long serialVersionUID = 8617391782908921485L;
}
