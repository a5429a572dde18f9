/*
 * Builds a response entirely in memory. Headers go into an EntityHeaders builder, and body bytes
 * from either the output stream or the writer pass through the private write method. That method
 * sends them to writeBuffered before the commit and to writeCommitted after it. commitResponse
 * snapshots the headers, runs the commit rewrites, stores the result back into the builder, sets
 * the committed flag and then calls commit, and it does this at most once. After the commit, the
 * header, status, content type and locale setters silently do nothing, while reset, resetBuffer,
 * sendError and sendRedirect throw IllegalStateException.
 */
package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.UnaryOperator;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * A response kept in memory: status, headers and body can all be read back, for example to
 * compute an entity tag from a resource's output or to see what a request would produce.
 * <p>
 * Subclasses decide what committing means: {@link #commit(int, EntityHeaders)} is called once,
 * with the final status and headers, when the response is flushed or its buffer fills, and body
 * bytes written after that go to {@link #writeCommitted(byte[], int, int)}. Filters can rewrite
 * the headers just before they are committed through {@link #onCommitHeaders(UnaryOperator)}.
 */
public class SyntheticHttpResponse implements HttpServletResponse, ServletResponseState
{
    /**
     * The request and the content types are not needed to keep a response in memory.
     */
    public SyntheticHttpResponse(HttpServletRequest request, ContentTypes contentTypes)
    {
    }

    @Override
    public void addCookie(Cookie cookie)
    {
        // The cookie is turned into a single Set-Cookie header by cookieText; going through
        // addHeader means it is dropped once the response has committed.
        addHeader("Set-Cookie", cookieText(cookie));
    }

    @Override
    public void addDateHeader(String name, long date)
    {
        addHeader(name, dateText(date));
    }

    @Override
    public void addHeader(String name, String value)
    {
        // Changes after the commit, and a null name or value, are ignored rather than rejected.
        if (!committed && name != null && value != null)
        {
            headers.add(name, value);
        }
    }

    @Override
    public void addIntHeader(String name, int value)
    {
        addHeader(name, Integer.toString(value));
    }

    @Override
    public boolean containsHeader(String name)
    {
        // Reads the live builder directly; the getters below each build a fresh snapshot instead.
        return headers.containsKey(name);
    }

    @Override
    public String encodeRedirectURL(String url)
    {
        return url;
    }

    @Override
    @Deprecated
    public String encodeRedirectUrl(String url)
    {
        return url;
    }

    @Override
    public String encodeURL(String url)
    {
        return url;
    }

    @Override
    @Deprecated
    public String encodeUrl(String url)
    {
        return url;
    }

    /**
     * Commits the response, with the body written so far.
     */
    @Override
    public void flushBuffer() throws IOException
    {
        if (writer != null)
        {
            // The writer may still hold encoded characters, so flushing it first pushes them
            // through Output into the body before the commit.
            writer.flush();
        }
        // commitResponse does nothing the second time, so repeated flushes commit only once.
        commitResponse();
    }

    /**
     * The body written so far (everything, unless a subclass sent it elsewhere on commit).
     */
    public InputStream getBodyStream()
    {
        if (writer != null)
        {
            // Without this flush, text still held by the writer would be missing from the returned
            // body.
            writer.flush();
        }
        // A snapshot copy: bytes written after this call are not visible through the returned
        // stream.
        return new ByteArrayInputStream(body.toByteArray());
    }

    @Override
    public int getBufferSize()
    {
        return bufferSize;
    }

    @Override
    public String getCharacterEncoding()
    {
        // UTF-8 is only reported here; the charset field stays null until it is set or getWriter
        // fixes it.
        return charset == null ? StandardCharsets.UTF_8.name() : charset;
    }

    @Override
    public String getContentType()
    {
        return headers.build().get(CONTENT_TYPE);
    }

    @Override
    public String getHeader(String name)
    {
        return headers.build().get(name);
    }

    @Override
    public Collection<String> getHeaderNames()
    {
        // Copied, so a caller changing the collection does not touch the response headers.
        return new ArrayList<String>(headers.build().headerNames());
    }

    /**
     * The headers set so far.
     */
    public EntityHeaders getHeaders()
    {
        return headers.build();
    }

    @Override
    public Collection<String> getHeaders(String name)
    {
        EntityHeaders current = headers.build();
        // Returns an empty list, never null, for a null or absent name.
        if (name == null || !current.containsKey(name))
        {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(current.values(name));
    }

    @Override
    public Locale getLocale()
    {
        return locale;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        if (writer != null)
        {
            // The writer and the output stream are mutually exclusive, as the servlet API
            // requires.
            throw new IllegalStateException("getWriter() has already been called");
        }
        // Recorded so that a later getWriter call throws.
        outputStreamUsed = true;
        return out;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public PrintWriter getWriter() throws IOException
    {
        if (outputStreamUsed)
        {
            throw new IllegalStateException("getOutputStream() has already been called");
        }
        if (writer == null)
        {
            // Fixing the charset before the writer exists also adds it to any Content-Type already
            // set; once the writer exists, setCharacterEncoding is ignored.
            if (charset == null)
            {
                setCharacterEncoding(StandardCharsets.UTF_8.name());
            }
            // The writer encodes into the same Output stream, so its bytes also pass through write
            // and mark the body as written.
            writer = new PrintWriter(new OutputStreamWriter(out, Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    @Override
    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * Adds a rewrite applied to the headers just before they are committed; rewrites added later
     * are applied first.
     */
    public void onCommitHeaders(UnaryOperator<EntityHeaders> rewrite)
    {
        // Inserting at index 0 reverses the order: rewrites A then B are stored as [B, A], so
        // commitResponse applies B first and then A to B's result.
        commitRewrites.add(0, rewrite);
    }

    @Override
    public boolean requiresResponseBody()
    {
        // For example, sendError(404) with nothing written gives true, and so does setStatus(500)
        // when HttpStatusCode.isError accepts it. Writing any byte, or committing, makes it false.
        return !committed && !bodyWritten && (errorSent || HttpStatusCode.isError(status));
    }

    @Override
    public void reset()
    {
        if (committed)
        {
            throw new IllegalStateException("The response has already been committed");
        }
        // Commit rewrites and the locale are kept. Headers, status, charset, the error flag and
        // the choice between writer and stream are all cleared.
        headers.clear();
        status = HttpServletResponse.SC_OK;
        charset = null;
        errorSent = false;
        // The old writer is dropped without being flushed, so characters it still holds never
        // reach the body.
        writer = null;
        outputStreamUsed = false;
        resetBuffer();
    }

    @Override
    public void resetBuffer()
    {
        if (committed)
        {
            throw new IllegalStateException("The response has already been committed");
        }
        body.reset();
        // Cleared so that requiresResponseBody can report true again after the body is discarded.
        bodyWritten = false;
    }

    /**
     * Sets the status only; the page describing it is rendered by the error page handling.
     */
    @Override
    public void sendError(int sc) throws IOException
    {
        // The message is not stored, and the response is left uncommitted so that the error page
        // handling can still write the body.
        sendError(sc, null);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException
    {
        if (committed)
        {
            throw new IllegalStateException("The response has already been committed");
        }
        // Any body already written is discarded. Combined with errorSent, this makes
        // requiresResponseBody true.
        resetBuffer();
        status = sc;
        errorSent = true;
    }

    @Override
    public void sendRedirect(String location) throws IOException
    {
        if (committed)
        {
            throw new IllegalStateException("The response has already been committed");
        }
        resetBuffer();
        // The status and Location must be set before flushBuffer, because the commit freezes them.
        setStatus(HttpServletResponse.SC_FOUND);
        setHeader("Location", location);
        // A redirect commits immediately, so later header or status changes are ignored.
        flushBuffer();
    }

    @Override
    public void setBufferSize(int size)
    {
        // Zero and negative sizes are ignored, and the previous size is kept.
        if (size > 0)
        {
            bufferSize = size;
        }
    }

    @Override
    public void setCharacterEncoding(String encoding)
    {
        // Once the writer exists its encoding is fixed, so later changes are ignored, as is a null
        // encoding.
        if (committed || writer != null || encoding == null)
        {
            return;
        }
        charset = encoding;
        String contentType = getContentType();
        if (contentType != null)
        {
            try
            {
                // A Content-Type that is already set is given the new charset parameter, so header
                // and writer agree.
                headers.set(CONTENT_TYPE, ContentType.contentType(contentType).addParameter("charset", encoding).toString());
            }
            catch (IllegalArgumentException e)
            {
                // A content type that cannot be parsed is left as it was set.
            }
        }
    }

    @Override
    public void setContentLength(int length)
    {
        // The int is widened and stored as a decimal Content-Length header.
        setContentLengthLong(length);
    }

    @Override
    public void setContentLengthLong(long length)
    {
        setHeader("Content-Length", Long.toString(length));
    }

    @Override
    public void setContentType(String type)
    {
        if (committed)
        {
            return;
        }
        if (type == null)
        {
            // A null type clears the header. The charset field is kept, so the writer's encoding
            // does not change.
            headers.remove(CONTENT_TYPE);
            return;
        }
        ContentType contentType;
        try
        {
            contentType = ContentType.contentType(type);
        }
        catch (IllegalArgumentException e)
        {
            // An unparsable type is stored verbatim, and no charset is read from it or added to
            // it.
            headers.set(CONTENT_TYPE, type);
            return;
        }
        // A charset named in the type becomes the response charset, unless the writer already
        // exists. In that case the else branch adds the current charset parameter to a textual
        // type.
        String requested = contentType.parameter("charset");
        if (requested != null && writer == null)
        {
            charset = requested;
        }
        else if (charset != null && ContentTypes.isTextual(contentType.mediaType()))
        {
            // Example: setCharacterEncoding("ISO-8859-1") followed by setContentType("text/plain")
            // gets that charset parameter added, whereas a non-textual type gets no charset.
            contentType = contentType.addParameter("charset", charset);
        }
        headers.set(CONTENT_TYPE, contentType.toString());
    }

    @Override
    public void setDateHeader(String name, long date)
    {
        setHeader(name, dateText(date));
    }

    @Override
    public void setHeader(String name, String value)
    {
        if (committed || name == null)
        {
            return;
        }
        if (value == null)
        {
            // Unlike addHeader, a null value removes every value of the header.
            headers.remove(name);
        }
        else
        {
            headers.set(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value)
    {
        setHeader(name, Integer.toString(value));
    }

    @Override
    public void setLocale(Locale locale)
    {
        if (!committed && locale != null)
        {
            this.locale = locale;
            // The locale is also published as Content-Language in language tag form, for example
            // "fr-CA" for Locale.CANADA_FRENCH.
            setHeader("Content-Language", locale.toLanguageTag());
        }
    }

    @Override
    public void setStatus(int sc)
    {
        if (!committed)
        {
            // After the commit the status is frozen, because commit has already received it.
            status = sc;
        }
    }

    @Override
    @Deprecated
    public void setStatus(int sc, String sm)
    {
        setStatus(sc);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [status=" + status + ", headers=" + headers + ", committed=" + committed + "]";
    }

    /**
     * Called once, when the response commits, with the final status and headers. This response
     * keeps everything in memory, so there is nothing to do.
     */
    protected void commit(int status, EntityHeaders headers) throws IOException
    {
    }

    /**
     * Receives body bytes written after the response committed. This response keeps them.
     */
    protected void writeCommitted(byte[] bytes, int offset, int length) throws IOException
    {
        // The base class also keeps bytes written after the commit, so getBodyStream returns the
        // whole body.
        body.write(bytes, offset, length);
    }

    /**
     * Receives body bytes written before the response committed. This response keeps them.
     */
    protected void writeBuffered(byte[] bytes, int offset, int length) throws IOException
    {
        body.write(bytes, offset, length);
    }

    /**
     * The number of body bytes held in memory.
     */
    protected int buffered()
    {
        // Counts the bytes held in memory now, which drops to zero after takeBuffered or
        // resetBuffer.
        return body.size();
    }

    /**
     * The body bytes held in memory, forgetting them.
     */
    protected byte[] takeBuffered()
    {
        byte[] bytes = body.toByteArray();
        // bodyWritten is not cleared here, so taking the bytes does not make requiresResponseBody
        // true again.
        body.reset();
        return bytes;
    }

    /**
     * Commits the response now, without flushing the writer; nothing happens when it has already
     * committed.
     */
    protected final void commitResponse() throws IOException
    {
        if (!committed)
        {
            // Rewrites run in list order, each one receiving the previous result, which makes the
            // most recently added rewrite run first.
            EntityHeaders finalHeaders = headers.build();
            for (UnaryOperator<EntityHeaders> rewrite : commitRewrites)
            {
                finalHeaders = rewrite.apply(finalHeaders);
            }
            headers.clear();
            // The builder now holds the rewritten headers, so getHeaders and getHeader after the
            // commit show what was committed.
            headers.add(finalHeaders);
            // The flag is set before calling commit, so setters used inside commit are ignored and
            // a re-entrant commitResponse does nothing. If commit throws, the response still
            // counts as committed.
            committed = true;
            commit(status, finalHeaders);
        }
    }

    private void write(byte[] bytes, int offset, int length) throws IOException
    {
        if (length <= 0)
        {
            // Zero-length writes are skipped so that they do not mark the body as written.
            return;
        }
        // Marked before routing, so requiresResponseBody turns false even for bytes a subclass
        // sends elsewhere.
        bodyWritten = true;
        if (committed)
        {
            writeCommitted(bytes, offset, length);
        }
        else
        {
            writeBuffered(bytes, offset, length);
        }
    }

    private static String cookieText(Cookie cookie)
    {
        StringBuilder b = new StringBuilder();
        b.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
        // Max-Age is written only for values of 0 or more. A negative age, such as the Cookie
        // default of -1, leaves out the attribute and so makes a session cookie.
        if (cookie.getMaxAge() >= 0)
        {
            b.append("; Max-Age=").append(cookie.getMaxAge());
            if (cookie.getMaxAge() == 0)
            {
                // A deleting cookie (Max-Age 0) also gets an Expires set to the Unix epoch, so
                // clients that only read Expires drop it too.
                b.append("; Expires=").append(dateText(0));
            }
        }
        if (cookie.getDomain() != null)
        {
            b.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getPath() != null)
        {
            b.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getSecure())
        {
            b.append("; Secure");
        }
        if (cookie.isHttpOnly())
        {
            b.append("; HttpOnly");
        }
        return b.toString();
    }

    private static String dateText(long date)
    {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe.
        // The US locale keeps day and month names in English, and the GMT zone gives the HTTP date
        // form.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(date));
    }

    /**
     * The body output stream; writing through it may commit the response when the buffer fills.
     */
    private final class Output extends ServletOutputStream
    {
        @Override
        public void flush() throws IOException
        {
            // Flushing the stream leaves committing to flushBuffer().
        }

        @Override
        public boolean isReady()
        {
            // Writes always block, so the stream always reports itself ready.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener)
        {
            throw new IllegalStateException("Non-blocking writes are not supported");
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            SyntheticHttpResponse.this.write(b, off, len);
        }

        @Override
        public void write(int b) throws IOException
        {
            // The cast keeps the low 8 bits of the int, as OutputStream.write(int) specifies, and
            // the byte goes through the same path as bulk writes.
            SyntheticHttpResponse.this.write(new byte[] { (byte) b }, 0, 1);
        }
    }

    /**
     * The body held in memory, both before and after the commit unless a subclass overrides the
     * write hooks.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean bodyWritten;
    /**
     * The default buffer size is 32 KiB, and it can only be changed to a positive value.
     */
    private int bufferSize = 32 * 1024;
    /**
     * Null until set explicitly, taken from a Content-Type, or fixed by getWriter.
     */
    private String charset;
    /**
     * Ordered newest first by onCommitHeaders.
     */
    private final List<UnaryOperator<EntityHeaders>> commitRewrites = new ArrayList<>();
    private boolean committed;
    /**
     * Set by sendError and cleared by reset; it makes requiresResponseBody true even for a status
     * that is not an error.
     */
    private boolean errorSent;
    private final EntityHeaders.Builder headers = Entities.headers();
    /**
     * The locale starts as the JVM default, but no Content-Language header is sent until setLocale
     * is called.
     */
    private Locale locale = Locale.getDefault();
    private final Output out = new Output();
    private boolean outputStreamUsed;
    private int status = HttpServletResponse.SC_OK;
    private PrintWriter writer;

    private static final String CONTENT_TYPE = "Content-Type";
}
