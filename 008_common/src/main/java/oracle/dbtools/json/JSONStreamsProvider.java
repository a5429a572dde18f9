/*
 * Wraps Jackson's streaming API behind the JSONStreams interface. Each factory method creates a
 * Jackson parser or generator from the one shared JsonFactory and hands it to JacksonJSONReader or
 * JacksonJSONWriter. Any IOException Jackson throws while creating them becomes JSONIOException.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Makes JSON readers and writers with Jackson's streaming parser and generator. Writers never
 * close the destination they write to.
 */
@Provides(JSONStreams.class)
public class JSONStreamsProvider implements JSONStreams
{
    /**
     * Creates the provider.
     */
    public JSONStreamsProvider()
    {
    }

    @Override
    public JSONReader jsonReader(final InputStream in)
    {
        try
        {
            // Closing the returned reader closes the parser only; the stream itself is left for
            // the caller to close because AUTO_CLOSE_SOURCE is off.
            return new JacksonJSONReader(FACTORY.createParser(in));
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONReader jsonReader(final Reader in)
    {
        try
        {
            return new JacksonJSONReader(FACTORY.createParser(in));
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter jsonWriter(final Appendable out)
    {
        try
        {
            // A Writer is used as it is. Any other Appendable, such as a StringBuilder, is adapted
            // by AppendableWriter so Jackson can write characters to it.
            final Writer writer = out instanceof Writer ? (Writer) out : new AppendableWriter(out);
            return new JacksonJSONWriter(FACTORY.createGenerator(writer));
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter jsonWriter(final OutputStream out)
    {
        try
        {
            // Bytes written to the stream are encoded as UTF-8.
            return new JacksonJSONWriter(FACTORY.createGenerator(out, JsonEncoding.UTF8));
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    /**
     * Writes characters to an {@link Appendable}.
     */
    private static final class AppendableWriter extends Writer
    {
        AppendableWriter(final Appendable out)
        {
            this.out = out;
        }

        /**
         * Closing only flushes, so the wrapped Appendable is never closed.
         */
        @Override
        public void close() throws IOException
        {
            flush();
        }

        @Override
        public void flush() throws IOException
        {
            // An Appendable that is not Flushable, such as a StringBuilder, has nothing to flush,
            // so the call does nothing.
            if (out instanceof java.io.Flushable)
            {
                ((java.io.Flushable) out).flush();
            }
        }

        @Override
        public void write(final char[] buffer, final int offset, final int length) throws IOException
        {
            // Jackson hands over a slice of its own buffer. Wrapping it as a CharSequence passes
            // exactly length characters from offset without building a String first.
            out.append(java.nio.CharBuffer.wrap(buffer, offset, length));
        }

        private final Appendable out;
    }

    /**
     * Both auto-close features are off, so closing a parser or generator leaves the stream, Reader
     * or Writer it was built on open.
     */
    private static final JsonFactory FACTORY = new JsonFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
}
