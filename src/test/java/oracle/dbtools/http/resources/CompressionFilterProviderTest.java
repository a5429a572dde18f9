/*
 * Feeds 4000 bytes of CSS (200 lines of 20 characters) through
 * CompressionFilterProvider.writeContent for a request that accepts gzip, with Boolean.FALSE as
 * the last argument. It then reads the synthetic response's body back through GZIPInputStream.
 * GZIPInputStream fails on data cut off before the gzip trailer, so getting the whole text back
 * shows the gzip data was finished.
 */
package oracle.dbtools.http.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;

/**
 * Static content gzipped for a client that accepts gzip: the body is whole gzip data whether or
 * not the caller asks for the response to be finished.
 */
class CompressionFilterProviderTest
{
    @Test
    void gzipBodyIsCompleteWithoutClosingTheStream() throws Exception
    {
        String css = "body { margin: 0; }\n".repeat(200);
        HttpServletRequest request = HttpRequests.getInstance().request("GET", URI.create("http://localhost:8080/rest/"), "site.css", "",
                "Accept-Encoding", "gzip, deflate");
        SyntheticHttpResponse response = HttpResponses.getInstance().response(request);
        // null is passed as the first constructor argument; a true result says compression was
        // applied.
        boolean compressed = new CompressionFilterProvider(null, IOStreamsProvider.getInstance()).writeContent(request, response,
                new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8)), ContentType.contentType("text/css"), Boolean.FALSE);
        assertTrue(compressed);
        assertEquals("gzip", response.getHeader("Content-Encoding"));
        // The decompressed body must equal the original CSS character for character.
        assertEquals(css, StreamCopy.string(new GZIPInputStream(response.getBodyStream())));
    }
}
