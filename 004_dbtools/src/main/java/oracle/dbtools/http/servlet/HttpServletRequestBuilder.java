/*
 * Builds a modified copy of an existing servlet request. The base class is given RequestState
 * hooks: existingState wraps the request and newState copies a state. Each setter changes the
 * state and calls modified(), and newInstance turns the final state into a MutatedHttpRequest. The
 * principals used by principal(user, roles) are taken from the existing request when the builder
 * is created.
 */
package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.builder.BuilderBase;
import oracle.dbtools.common.builder.Version;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeader;

public class HttpServletRequestBuilder extends BuilderBase<HttpServletRequest, RequestState> {
    public HttpServletRequestBuilder addAttribute(String name, Object value) {
        state().attributes.add(name, value);
        modified();
        return this;
    }

    public HttpServletRequestBuilder addCookie(String name, String value) {
        state().addCookie(name, value);
        modified();
        return this;
    }

    /**
     * Each entry goes through addCookie, so each one marks the builder modified. An empty map
     * leaves the modified state as it was.
     */
    public HttpServletRequestBuilder addCookies(Map<String, String> cookies) {
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            addCookie(cookie.getKey(), cookie.getValue());
        }
        return this;
    }

    /**
     * Identifies headers to add to a request.
     *
     * @param headerValuePairs
     *            alternating header name and values
     * @return builder
     */
    public HttpServletRequestBuilder addHeaders(String... headerValuePairs) {
        state().addHeaders(headerValuePairs);
        modified();
        return this;
    }

    public HttpServletRequestBuilder addParameter(String name, String value) {
        state().addParameter(name, value);
        modified();
        return this;
    }

    public HttpServletRequestBuilder basicAuth(String user, String password) {
        // Credentials are joined as user:password before being turned into bytes and
        // base64-encoded. For user "a" and password "b", the header value is "Basic " followed by
        // the encoding of "a:b". A null user or password fails here with a NullPointerException.
        final StringBuilder credentials = new StringBuilder(user.length() + password.length() + 1);
        credentials.append(user).append(':').append(password);

        byte[] bytes = Text.getBytes(credentials.toString());
        String encoded = Base64.byteArrayToBase64(bytes);

        StringBuilder auth = new StringBuilder();
        auth.append("Basic ");
        auth.append(encoded);

        // Simple authentication selected (Basic), specify the string to add to the Authorization line.
        return addHeaders(HttpHeader.AUTHORIZATION.text(),auth.toString());
    }

    public HttpServletRequestBuilder body(InputStream body) {
        // Any Content-Length is removed, because the length of the new stream is not known here.
        state().removeHeaders(HttpHeader.CONTENT_LENGTH);
        String contentType = null;
        // Method and content type are read from the current state. They must therefore be set
        // before body is called, or a form POST body will not be parsed into parameters.
        EntityHeader mediaType = state().headers().header(HttpHeader.CONTENT_TYPE);
        if (mediaType != null) {
            contentType = mediaType.value();
        }

        // FormBody parses form parameters immediately, so a form stream is fully read at this
        // point and replaced by a buffered copy.
        state().formBody = FormBody.formBody(state().method, contentType, ServletInStream.servletStream(body));
        modified();
        return this;
    }

    @Override
    public ImmutableHttpServletRequest build() {
        HttpServletRequest built = super.build();
        return (ImmutableHttpServletRequest)built;
    }

    public HttpServletRequestBuilder contentType(String type) {
        state().contentType(type);
        modified();
        return this;
    }

    public HttpServletRequestBuilder contextPath(String contextPath) {
        state().uri.contextPath(contextPath);
        modified();
        return this;
    }

    public HttpServletRequestBuilder host(String host) {
        state().uri.host(host);
        modified();
        return this;
    }

    public HttpServletRequestBuilder method(String method) {
        state().method(method);
        modified();
        return this;
    }

    /**
     * Identifies raw path to apply to request and, if not specified explicitly, to identify additional query
     * parameters to apply to trail query parameters present in the overall URI.
     *
     * @param rawPath
     *            decoded request path followed by query parameters
     * @return builder
     */
    public HttpServletRequestBuilder path(String rawPath) {
        state().uri.path(rawPath);
        modified();
        return this;
    }

    public HttpServletRequestBuilder port(int port) {
        state().uri.port(port);
        modified();
        return this;
    }

    public HttpServletRequestBuilder pathInfo(String pathInfo) {
        state().uri.pathInfo(pathInfo);
        modified();
        return this;
    }

    public HttpServletRequestBuilder principal(RoleBasedPrincipal principal) {
        state().principal = principal;
        modified();
        return this;
    }

    public HttpServletRequestBuilder principal(String user, String... roles) {
        // The principal is built with the RoleBasedPrincipals taken from the original request,
        // adding each given role.
        return principal(principals.builder(user).add(roles).build());
    }

    public HttpServletRequestBuilder removeAttribute(String name) {
        state().attributes.remove(name);
        modified();
        return this;
    }

    public HttpServletRequestBuilder removeBody() {
        // Going through body means removing the body also drops Content-Length and resets form
        // parameters to empty.
        return body(StreamCopy.emptyStream());
    }

    public HttpServletRequestBuilder removeHeaders(CharSequence... names) {
        state().removeHeaders(names);
        modified();
        return this;
    }

    public HttpServletRequestBuilder removeParameter(String name) {
        state().removeParameter(name);
        modified();
        return this;
    }

    public HttpServletRequestBuilder removePrincipal() {
        // Besides nulling the principal, the principalRemoved flag is set. The state therefore
        // records an explicit removal, not just a missing value.
        state().principal = null;
        state().principalRemoved = true;
        modified();
        return this;
    }

    /**
     * Identifies the scheme to apply to the request.
     *
     * @param scheme
     *            the URI scheme
     * @return builder
     */
    public HttpServletRequestBuilder scheme(String scheme) {
        state().uri.scheme(scheme);
        modified();
        return this;
    }

    public HttpServletRequestBuilder servletConfig(ServletConfig servletConfig) {
        state().servletConfig = servletConfig;
        modified();
        return this;
    }

    public HttpServletRequestBuilder setParameter(String name, String value) {
        state().setParameter(name, value);
        modified();
        return this;
    }

    @Override
    protected RequestState existingState(HttpServletRequest instance) {
        return new RequestState(instance);
    }

    @Override
    protected ImmutableHttpServletRequest newInstance(
        RequestState state,
        Version version
    ) {
        // Every new instance is a MutatedHttpRequest created from the final state.
        return new MutatedHttpRequest(state);
    }

    @Override
    protected RequestState newState(RequestState existing) {
        return new RequestState(existing);
    }

    private HttpServletRequestBuilder(HttpServletRequest existing) {
        super(existing);
        // Principals are resolved once from the original request and reused for every
        // principal(user, roles) call.
        this.principals = HttpServletRequestPrincipal.principals(existing);
    }

    public static HttpServletRequestBuilder builder(HttpServletRequest existing) {
        return new HttpServletRequestBuilder(existing);
    }

    private final RoleBasedPrincipals principals;
}
