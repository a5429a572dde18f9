/*
 * Writes static resource content to a servlet response, gzip-compressing it only when the client's
 * Accept-Encoding mentions gzip and the content type is in a short allow-list. writeContent()
 * picks the path. The gzip path sets Content-Encoding and finishes the gzip stream, while the
 * other path copies the bytes through IOStreams and may flush. Both paths close the input stream,
 * and the boolean result tells the caller whether the body went out compressed.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class CompressionFilterProvider implements CompressionFilter {

    @Inject
    public CompressionFilterProvider(Log log, IOStreams streams) {
        this.log = log;
        this.streams = streams;
    }

    //filter static resource with gzip compression
    // If gzip is not supported or the content cannot be compressed
    // the filter will simply write out the content uncompressed.
    @Override
    public boolean writeContent(HttpServletRequest request, HttpServletResponse response, InputStream uncompressedContent, ContentType contentType, Boolean closeOutStream) throws IOException {
        // Stays false unless the gzip branch completes, so callers can trust it as "body was
        // gzip-encoded".
        boolean wasResultCompressed = false;
        boolean supportsGzip = false;
        boolean supportsDeflate = false;

        boolean canBeCompressed = canBeCompressed(contentType);
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // This is a plain substring test on the raw header, so any value containing "gzip" (for
        // example "deflate, gzip") selects compression.
        if ((acceptEncoding != null) && acceptEncoding.contains("gzip")) {
            supportsGzip = true;
        }

        if (supportsGzip && canBeCompressed) {
            try {
                // The header is set before any body bytes are written, because headers can no
                // longer change once the response is committed.
                setEncoding(response, "gzip");
                GZIPOutputStream gzipStream = new GZIPOutputStream(response.getOutputStream());
                writeGZIP(uncompressedContent, gzipStream);
                wasResultCompressed = true;
            } catch (final IOException e) {
                // On a write failure the Content-Encoding header has already been set. The error
                // is logged and rethrown as an InternalServerException.
                logThrowable(e);
                throw new InternalServerException(e);
            }
        } else if (supportsDeflate && canBeCompressed) {
            //not implemented. currently, a deflate filter is not available
            writeUncompressed(uncompressedContent, response, closeOutStream);
        } else {
            // closeOutStream is unboxed on this path, so it must not be null here.
            writeUncompressed(uncompressedContent, response, closeOutStream);
        }
        return wasResultCompressed;
    }

    private void setEncoding(HttpServletResponse resp, final String type) {
        resp.setHeader("Content-Encoding", type);
    }

    private void logThrowable(Throwable t) {
        // The guard means a provider built with a null Log still writes content, just without
        // logging.
        if (log != null) {
            log.severe("GZIP compression failed for a static resource.");
            log.severe(t);
        }
    }

    private void writeGZIP(InputStream in, GZIPOutputStream out) throws IOException {

        // Copies in 8 KiB chunks. The finally block closes the input even if a read or write fails
        // partway through.
        byte[] buff = new byte[8 * 1024];
        int bytesRead = -1;
        try {
            while ((bytesRead = in.read(buff)) != -1) {
                out.write(buff, 0, bytesRead);
            }
        } finally {
            Closeables.close(in);
        }
        // finish() writes the remaining compressed data and the gzip trailer but leaves the servlet
        // stream open, so it runs whether or not the caller asked to close the output.
        out.finish();
    }

    private void writeUncompressed(InputStream uncompressedContent, HttpServletResponse response, Boolean closeOutStream) throws IOException {
        ServletOutputStream out = response.getOutputStream();
        try {
            streams.copy(uncompressedContent, out);
            // flushBuffer commits the status, headers and copied bytes, but it does not close the
            // servlet stream.
            if (closeOutStream)
                response.flushBuffer();
        } finally {
            Closeables.close(uncompressedContent);
        }
    }

    private boolean canBeCompressed(ContentType contentType) {
        boolean canBeCompressed = false;
        // The content type's string form must equal one of the entries exactly. A null type is
        // never compressed.
        if (contentType != null && ALLOWED_COMPRESSION.contains(contentType.toString())) {
            canBeCompressed = true;
        }

        return canBeCompressed;
    }

    private final Log log;
    private final transient IOStreams streams;

    private static final List<String> ALLOWED_COMPRESSION = Arrays.asList("application/javascript", "text/css");
    
}
