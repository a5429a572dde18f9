/*
 * Computes entity tags by running the servlet's GET handler against a bodiless GET copy of the
 * request and a synthetic response. It digests the captured status, headers and body, and
 * Base64-encodes the result as the tag value. etag is the entry point: hasPrecondition and
 * requests.isRead decide whether that GET runs at all. validatePrecondition then compares the
 * computed tag with If-None-Match for reads or If-Match otherwise, throwing to stop processing.
 * For reads, the buffered GET response is written to the real response with the ETag header. parse
 * and entityTag turn header text into EntityTag instances through the builder.
 */
package oracle.dbtools.http.etags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.QuotedStringValue;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.NotModifiedException;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;

/**
 * This provider implementation provides help for working with ETags.
 */
@Provides
public class EntityTagsProvider implements EntityTags {

    /**
     * Used only to copy the buffered body into the real response when a read is replayed.
     */
    private final IOStreams streams;
    private final HttpRequests requests;
    private final HttpResponses responses;

    @Inject
    EntityTagsProvider(HttpRequests requests, HttpResponses responses, IOStreams streams) {
        this.requests = requests;
        this.responses = responses;
        this.streams = streams;
    }
    
    public EntityTag.Builder builder() {
        return new EntityTagBuilder();
    }
    
    /**
     * Null when the header is absent. A bare "*" in If-None-Match or If-Match is also turned into
     * null, so a wildcard is treated as no tag and never matches or fails in validatePrecondition.
     */
    public EntityTag entityTag(HttpServletRequest request, String headerName) {
        String tag = request.getHeader(headerName);
        if (tag != null && ("*".equals(tag) && ("If-None-Match".equals(headerName) || "If-Match".equals(headerName)))) {
            tag = null;
        }
        return parse(tag);
    }

    /**
     * Passes the text to the builder as is, without the W/ and quote handling that parse applies.
     */
    public EntityTag entityTag(String text) {
        return builder().append(text).build();
    }
    
    /**
     * Generate the ETag for the request by performing a GET of the resource and digesting
     * the status, headers and body. If there is a precondition header, it is validated
     * against the generated tag. For read requests the captured GET response is replayed
     * with the ETag header added.
     * @param  request                 servlet request
     * @param  response                servlet response
     * @param  servlet                 HasGetMethod for the servlet
     * @return continue                {@code true} processing should continue {@code false} - the response has been fully generated
     * @throws ServletException        servlet exception
     * @throws IOException             io exception
     * @throws ServletResponseException When not modified or the precondition fails
     */
    public boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod servlet) throws ServletException, IOException {
        // precondition is true only when the header relevant to the method holds something other
        // than "*". If it is false and the request is not a read, no GET is issued and true is
        // returned.
        boolean precondition = this.hasPrecondition(request);
        boolean modified = requests.isRead(request);
        if (precondition || modified) {
            // issue a GET for the resource without a body
            final HttpServletRequest getRequest = requests.modify(request).method(HttpMethod.GET.method()).removeBody().build();
            final SyntheticHttpResponse getResponse = responses.response(getRequest);
            // perform the method
            try {
                servlet.doGet(getRequest, getResponse);
            } finally {
                // Flushing in finally commits whatever the servlet wrote into the synthetic
                // response even when doGet throws; the exception still propagates.
                getResponse.flushBuffer();
            }
            final int status = getResponse.getStatus();
            // generate a digest of everything!
            final Digests.Builder digestor = Digests.builder();
            // digest the whole response header
            digestor.digest(Integer.toString(status));
            final ImmutableCollection<Map.Entry<CharSequence, String>> headers = getResponse.getHeaders().entries();
            for (Map.Entry<CharSequence, String> header : headers) {
                final CharSequence name = header.getKey();
                final String value = header.getValue();
                digestor.digest(name);
                digestor.digest(value);
            }
            // now get the whole response body (super expensive)
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The wrapping stream digests bytes as they are drained into buffer, so build must
            // come after the drain for the body to count. The buffer keeps the body for the replay
            // below.
            final InputStream bodyInputStream = digestor.stream(getResponse.getBodyStream());
            StreamCopy.drain(bodyInputStream, buffer);
            final EntityTag entityTag = builder().digest(false).append(Base64.byteArrayToBase64(digestor.build())).build();
            // may throw precondition exceptions
            if (precondition) {
                // Validation runs before any replay, so a not-modified or precondition-failed
                // exception leaves the real response untouched.
                validatePrecondition(request, entityTag);
            }
            // Only reads are replayed and return false. A non-read that passes its If-Match check
            // falls through to return true, so the caller goes on to run the real method.
            if (modified) {
                // replay the response
                for (Map.Entry<CharSequence, String> header : headers) {
                    final String name = header.getKey().toString();
                    final String value = header.getValue();
                    response.addHeader(name, value);
                }
                // setHeader after the addHeader loop replaces any ETag the GET produced with the
                // computed tag.
                response.setHeader("ETag", entityTag.toString());
                response.setStatus(status);
                final OutputStream responseOutputStream = response.getOutputStream();
                final InputStream copyStream = new ByteArrayInputStream(buffer.toByteArray());
                streams.copy(copyStream, responseOutputStream); 
                // output and flush
                response.flushBuffer();
                return false;
            }
        }    
        return true;
    }

    /**
     * Example: a PUT with If-Match: "abc" returns true. A GET with If-None-Match: * returns false,
     * as does a request lacking the header.
     */
    public boolean hasPrecondition(HttpServletRequest request) {
        if (requests.isRead(request)) {
            final String ifNoneMatch = request.getHeader(HttpHeader.IF_NONE_MATCH.text());
            if (ifNoneMatch != null && !ifNoneMatch.equals("*")) {
                return true;
            }
        } else {
            final String ifMatch = request.getHeader(HttpHeader.IF_MATCH.text());
            if (ifMatch != null  && !ifMatch.equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null gives null, and an EntityTag is returned as is. Otherwise a leading W/ marks the tag
     * weak, and the rest is decoded as a quoted string whose content becomes the value.
     */
    public EntityTag parse(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (text instanceof EntityTag) {
            return (EntityTag) text;
        }
        final String value = text.toString();
        int pos = 0; //skip weak tag 
        final EntityTag.Builder tag = builder().digest(false);
        if (value.startsWith("W/")) {
            tag.strength(EntityTag.Strength.WEAK);
            pos += 2;
        }
        final String decoded = QuotedStringValue.decode(text.subSequence(pos, text.length())).content().toString();
        tag.append(decoded);
        return tag.build();
    }

    /**
     * For reads, a matching If-None-Match throws a not-modified exception carrying the current
     * tag. For other methods, a differing If-Match throws precondition failed. Matching uses
     * EntityTag.equals.
     */
    public void validatePrecondition(HttpServletRequest request, CharSequence currentEntityTag) {
        final EntityTag current;
        current = parse(currentEntityTag);
        if (requests.isRead(request)) {
            final EntityTag ifNoneMatch = entityTag(request, "If-None-Match");
            if (ifNoneMatch != null && ifNoneMatch.equals(current)) {
                throw notModified(current);
            }
        } else {
            final EntityTag ifMatch = entityTag(request, "If-Match");
            if (ifMatch != null && !ifMatch.equals(current)) {
                throw preconditionFailed();
            }
        }
    }

    private ServletResponseException notModified(EntityTag entityTag) {
        return new NotModifiedException(entityTag);
    }

    private ServletResponseException preconditionFailed() {
        return new PreConditionFailedException();
    }
}
