package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;

/**
 * Writes static content to a response, compressed when the client accepts it and the content is
 * worth compressing.
 */
public interface CompressionFilter
{
    /**
     * Writes the content, closing it.
     *
     * @param closeOutStream whether to finish the response once the content is written
     * @return true when the content was compressed
     */
    boolean writeContent(HttpServletRequest request, HttpServletResponse response, InputStream uncompressedContent, ContentType contentType,
            Boolean closeOutStream) throws IOException;
}
