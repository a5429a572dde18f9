package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Computes entity tags and checks the {@code If-None-Match} and {@code If-Match} preconditions of
 * requests against them.
 */
public interface EntityTags
{
    /**
     * A builder for a new entity tag.
     */
    EntityTag.Builder builder();

    /**
     * The tag named by a request header, or null when the header is absent or {@code *}.
     */
    EntityTag entityTag(HttpServletRequest request, String headerName);

    /**
     * A strong tag digested from the text.
     */
    EntityTag entityTag(String text);

    /**
     * Computes the tag of the resource from the output of its GET method, checks any
     * precondition against it and, for reads, writes the response with its {@code ETag}.
     *
     * @return true when the caller must still produce the response, false when it has been
     *         written
     */
    boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod servlet) throws ServletException, IOException;

    /**
     * True when the request carries a precondition header that fits its method.
     */
    boolean hasPrecondition(HttpServletRequest request);

    /**
     * Parses header text such as {@code W/"abc"} into a tag; null gives null.
     */
    EntityTag parse(CharSequence text);

    /**
     * Throws a 304 response for a read whose {@code If-None-Match} equals the current tag, and a
     * 412 response for a write whose {@code If-Match} differs from it.
     */
    void validatePrecondition(HttpServletRequest request, CharSequence currentEntityTag);
}
