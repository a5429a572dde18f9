/*
 * Captures a request body together with any url-encoded form parameters it holds. For a POST whose
 * Content-Type matches form data, the constructor reads the whole stream into text and parses the
 * parameters. It then swaps the consumed stream for a new one built from the same text, so later
 * readers still see the body. Every other request keeps its stream as given and gets an empty
 * parameter map. A request that already carries a FormBody returns that instance instead of being
 * read again.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMethod;

/**
 * Wrapped form data along with adaptable parameter multimap.
 */
class FormBody {

    /**
     * True only for a POST with a form content type; here it is read only by toString.
     */
    private boolean isForm;

    private final ServletInputStream body;

    private final ImmutableMultiMap<String, String> parameters;

    private FormBody(String method, String contentType, ServletInputStream body) {
        try {
            ImmutableMultiMap<String, String> parameters = Immutables.multiMaps().empty();
            boolean isForm = false;
            if (HttpMethod.POST.equals(method)) {
                // A content type that cannot be parsed into a ContentType (null result) leaves the
                // request treated as a non-form body.
                ContentType requestContentType = ContentType.contentType(contentType);
                if (requestContentType != null && requestContentType.matches(ContentTypes.FORM_DATA)) {
                    isForm = true;
                }
            }
            // if form parse the form parameters and reconstruct the body for subsequent calls
            if (isForm) {

                // Reading the text consumes the original stream, which is why the body is rebuilt
                // from the same text just below.
                String text = StreamCopy.string(body);
                parameters = FORM_DATA.parse(true, text);

                // form stream exhausted. Replace with reconstructed from text.
                body = oracle.dbtools.http.servlet.ServletInStream.servletStream(StreamCopy.toInputStream(text));
            }

            this.isForm = isForm;
            this.body = body;
            this.parameters = parameters;
        } catch (IOException e) {
            // A read failure while buffering the form is rethrown unchecked, so callers of
            // formBody do not declare IOException.
            throw new RuntimeException(e);
        }
    }

    private FormBody(HttpServletRequest request) {
        this(request.getMethod(), request.getContentType(), body(request));
    }

    ServletInputStream body() {
        return body;
    }

    ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    static FormBody formBody(String method, String contentType, ServletInputStream body) {
        return new FormBody(method, contentType, body);
    }

    static FormBody formBody(HttpServletRequest request) {
        // Reusing the request's own FormBody avoids reading a stream that an earlier parse has
        // already consumed.
        if (request instanceof HasFormBody) {
            return ((HasFormBody)request).formBody();
        }
        return new FormBody(request);
    }

    private static ServletInputStream body(HttpServletRequest request) {
        try {
            return request.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final FormData FORM_DATA = new FormData();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FormBody [isForm=");
        builder.append(isForm);
        builder.append(", parameters=");
        builder.append(parameters);
        builder.append(", body=");
        builder.append(body);
        builder.append("]");
        return builder.toString();
    }
}
