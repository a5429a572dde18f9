package oracle.dbtools.rest.requests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemStream;

/**
 * How a request body is turned into parameters. Form and JSON bodies are read field by field when
 * parsing is {@link #AUTOMATIC}; any other body (or an uploaded file) is bound whole, as
 * {@code :body} (bytes) and {@code :body_text} (text).
 */
public enum RequestBodyParsing
{
    /**
     * Form and JSON bodies are read field by field; other bodies are bound whole.
     */
    AUTOMATIC;

    /**
     * Binds the body of a request whole.
     *
     * @return {@code body} and {@code body_text}
     */
    public Map<String, Object> bind(HttpServletRequest request) throws IOException
    {
        // The whole body is read into memory, with no size limit here. The stream is closed
        // afterwards.
        try (InputStream in = request.getInputStream())
        {
            // With no stream, the body is empty: :body holds no bytes and :body_text is "".
            return bind(in == null ? new byte[0] : in.readAllBytes(), request.getCharacterEncoding());
        }
    }

    /**
     * Binds an uploaded file whole.
     *
     * @return {@code body} and {@code body_text}, plus {@code content_type} of the file
     */
    public Map<String, Object> bind(FileItemStream upload) throws IOException
    {
        Map<String, Object> binds;
        try (InputStream in = upload.openStream())
        {
            // An upload's text is always decoded as UTF-8, because no encoding is passed.
            binds = bind(in.readAllBytes(), null);
        }
        // The content_type entry is only added when the part declares one. It is left out rather
        // than bound as null.
        if (upload.getContentType() != null)
        {
            binds.put(ImplicitParameter.CONTENT_TYPE.parameterName(), upload.getContentType());
        }
        return binds;
    }

    private static Map<String, Object> bind(byte[] body, String encoding)
    {
        Charset charset = StandardCharsets.UTF_8;
        // A null encoding, or one Charset.isSupported reports false for, leaves UTF-8.
        if (encoding != null && Charset.isSupported(encoding))
        {
            charset = Charset.forName(encoding);
        }
        // The map must stay mutable because the upload variant adds content_type after this
        // returns. Insertion order is body, then body_text.
        Map<String, Object> binds = new LinkedHashMap<>();
        binds.put(ImplicitParameter.BODY.parameterName(), new ByteArrayInputStream(body));
        // Both binds come from the same byte array, so :body and :body_text always describe the
        // same content.
        binds.put(ImplicitParameter.BODY_TEXT.parameterName(), new String(body, charset));
        return binds;
    }
}
