package oracle.dbtools.icap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A client of an anti-virus server speaking ICAP (RFC 3507). It first asks the service for its
 * options ({@code OPTIONS}), then sends the file as the body of an HTTP response to be adapted
 * ({@code RESPMOD}, or {@code REQMOD} when the service only offers that), allowing the answer
 * {@code 204 No Content}. With preview on, and a preview size offered by the service, only the start
 * of the file is sent until the server asks for the rest ({@code 100 Continue}).
 * <p>
 * The verdict: {@code 204}, or a {@code 200} without an infection header, when the content is left
 * as it is, means CLEAN; a {@code 200} reporting an infection ({@code X-Infection-Found},
 * {@code X-Virus-ID} or {@code X-Violations-Found}) or replacing the content means INFECTED; any
 * other answer means UNAVAILABLE. A server that cannot be reached raises an {@link IOException}.
 */
public class AVClient
{
    /**
     * The verdict of a scan.
     */
    public enum STATUS
    {
        CLEAN, INFECTED, UNAVAILABLE
    }

    /**
     * @param server the host name of the ICAP server
     * @param port its port, usually 1344
     * @param service the ICAP service name, for example {@code SCAN}
     * @param preview whether to use ICAP previews
     */
    public AVClient(String server, int port, String service, Boolean preview)
    {
        this.server = server;
        this.port = port;
        // A null service becomes an empty name, giving a URI that ends in "/".
        this.service = service == null ? "" : service;
        // Previews are on unless explicitly false; null counts as on.
        this.preview = preview == null || preview;
    }

    /**
     * Scans a file.
     *
     * @param path the file
     * @return the verdict
     * @throws IOException when the server cannot be reached or breaks the protocol
     */
    public STATUS scanfile(String path) throws IOException
    {
        File file = new File(path);
        // Each scan opens two connections, one for OPTIONS and one for the file. A non-200 OPTIONS
        // answer gives UNAVAILABLE without sending the file.
        Response options = options();
        if (options.status != 200)
        {
            return STATUS.UNAVAILABLE;
        }
        String methods = options.header("Methods");
        // REQMOD is chosen only when Methods lists it and not RESPMOD. A missing header, or one
        // naming neither, falls back to RESPMOD. The match ignores case.
        String method = methods != null && !methods.toUpperCase(Locale.ROOT).contains(RESPMOD)
                && methods.toUpperCase(Locale.ROOT).contains(REQMOD) ? REQMOD : RESPMOD;
        // -1 means no preview: no Preview header is sent and the file goes in one pass. A missing
        // or non-numeric offer also leaves -1, while an offer of 0 is a preview of zero bytes.
        int previewSize = -1;
        if (preview)
        {
            String offered = options.header("Preview");
            if (offered != null)
            {
                try
                {
                    previewSize = Integer.parseInt(offered.trim());
                }
                catch (NumberFormatException e)
                {
                    previewSize = -1;
                }
            }
        }
        Response answer = scan(method, file, previewSize);
        return verdict(answer);
    }

    @Override
    public String toString()
    {
        return "AVClient [" + uri() + ", preview=" + preview + "]";
    }

    private Socket connect() throws IOException
    {
        Socket socket = new Socket();
        try
        {
            // The connect waits at most 5 s and each read at most 60 s. A socket that fails to
            // connect is closed before the error is rethrown.
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            return socket;
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    /**
     * The HTTP message the file is wrapped in: a response for RESPMOD, a request for REQMOD.
     */
    private String encapsulatedHeaders(String method, File file)
    {
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so the
        // name cannot break a header line or the quoted filename. For example, my file".pdf
        // becomes my_file_.pdf.
        String name = file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        if (REQMOD.equals(method))
        {
            // Content-Length is the file size at this moment; the body is read from the file
            // afterwards.
            return "POST /" + name + " HTTP/1.1" + CRLF + "Host: " + server + CRLF + "Content-Type: application/octet-stream" + CRLF
                    + "Content-Length: " + file.length() + CRLF + CRLF;
        }
        return "HTTP/1.1 200 OK" + CRLF + "Content-Type: application/octet-stream" + CRLF + "Content-Length: " + file.length() + CRLF
                + "Content-Disposition: attachment; filename=\"" + name + "\"" + CRLF + CRLF;
    }

    private Response options() throws IOException
    {
        try (Socket socket = connect())
        {
            OutputStream out = socket.getOutputStream();
            // OPTIONS carries no body, hence null-body=0.
            String request = "OPTIONS " + uri() + " " + ICAP_VERSION + CRLF + "Host: " + host() + CRLF + "Encapsulated: null-body=0" + CRLF + CRLF;
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return Response.read(new BufferedInputStream(socket.getInputStream()));
        }
    }

    private Response scan(String method, File file, int previewSize) throws IOException
    {
        String http = encapsulatedHeaders(method, file);
        byte[] httpBytes = http.getBytes(StandardCharsets.US_ASCII);
        String bodyName = REQMOD.equals(method) ? "req" : "res";
        StringBuilder icap = new StringBuilder();
        icap.append(method).append(' ').append(uri()).append(' ').append(ICAP_VERSION).append(CRLF);
        icap.append("Host: ").append(host()).append(CRLF);
        icap.append("Allow: 204").append(CRLF);
        if (previewSize >= 0)
        {
            icap.append("Preview: ").append(previewSize).append(CRLF);
        }
        // The HTTP headers start at offset 0 and the body follows at their byte length. For
        // example, 120 header bytes give "res-hdr=0, res-body=120". The offset must equal
        // httpBytes.length, which is why both are built from the same ASCII bytes.
        icap.append("Encapsulated: ").append(bodyName).append("-hdr=0, ").append(bodyName).append("-body=").append(httpBytes.length).append(CRLF);
        icap.append(CRLF);
        try (Socket socket = connect(); InputStream content = new FileInputStream(file))
        {
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            out.write(icap.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(httpBytes);
            if (previewSize >= 0)
            {
                // Blocks until previewSize bytes are read or the file ends.
                byte[] start = content.readNBytes(previewSize);
                if (start.length > 0)
                {
                    chunk(out, start, start.length);
                }
                // The preview holds the whole file when fewer bytes than asked were read, or the
                // file is no longer than the preview. "ieof" then tells the server nothing
                // follows. For example, with a preview of 4096 and a 1000-byte file, one 1000-byte
                // chunk is sent, then "0; ieof".
                boolean complete = start.length < previewSize || file.length() <= previewSize;
                out.write((complete ? "0; ieof" + CRLF + CRLF : "0" + CRLF + CRLF).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Response answer = Response.read(in);
                // Any answer other than 100 Continue is final. After ieof, every answer is final.
                if (answer.status != 100 || complete)
                {
                    return answer;
                }
            }
            // After 100 Continue, sending resumes where readNBytes left the stream. Without a
            // preview, the whole file is sent here.
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            while ((count = content.read(buffer)) != -1)
            {
                if (count > 0)
                {
                    chunk(out, buffer, count);
                }
            }
            // A zero-length chunk ends the body.
            out.write(("0" + CRLF + CRLF).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Response answer = Response.read(in);
            // Interim 100 answers are skipped until a final status arrives; the read timeout
            // bounds each wait.
            while (answer.status == 100)
            {
                answer = Response.read(in);
            }
            return answer;
        }
    }

    private String host()
    {
        return server + ":" + port;
    }

    private String uri()
    {
        return "icap://" + host() + "/" + service;
    }

    private static void chunk(OutputStream out, byte[] bytes, int count) throws IOException
    {
        // The chunk size is written in hex, as chunked encoding requires; 8192 bytes gives "2000".
        out.write((Integer.toHexString(count) + CRLF).getBytes(StandardCharsets.US_ASCII));
        out.write(bytes, 0, count);
        out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
    }

    private static STATUS verdict(Response answer)
    {
        switch (answer.status)
        {
        case 204:
            return STATUS.CLEAN;
        case 200:
            for (String header : INFECTION_HEADERS)
            {
                if (answer.header(header) != null)
                {
                    return STATUS.INFECTED;
                }
            }
            // the server changed the content, so it did not let it through as it was
            return answer.encapsulatesBody() ? STATUS.INFECTED : STATUS.CLEAN;
        default:
            return STATUS.UNAVAILABLE;
        }
    }

    private final int port;

    private final boolean preview;

    private final String server;

    private final String service;

    private static final int CHUNK_SIZE = 8192;

    private static final int CONNECT_TIMEOUT = 5000;

    private static final String CRLF = "\r\n";

    private static final String ICAP_VERSION = "ICAP/1.0";

    private static final String[] INFECTION_HEADERS = { "X-Infection-Found", "X-Virus-ID", "X-Violations-Found" };

    private static final int READ_TIMEOUT = 60000;

    private static final String REQMOD = "REQMOD";

    private static final String RESPMOD = "RESPMOD";

    /**
     * The status line and headers of an ICAP answer.
     */
    private static final class Response
    {
        private Response(int status, Map<String, String> headers)
        {
            this.status = status;
            this.headers = headers;
        }

        /**
         * Tells whether the answer carries a (changed) body.
         */
        boolean encapsulatesBody()
        {
            // For example, "res-hdr=0, res-body=130" carries a body, while "res-hdr=0,
            // null-body=130" does not.
            String encapsulated = header("Encapsulated");
            return encapsulated != null && encapsulated.contains("-body=");
        }

        String header(String name)
        {
            // Names are stored lower-cased, so lookups ignore case.
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        static Response read(InputStream in) throws IOException
        {
            String statusLine = line(in);
            // Empty lines before the status line are skipped.
            while (statusLine != null && statusLine.isEmpty())
            {
                statusLine = line(in);
            }
            if (statusLine == null || !statusLine.startsWith("ICAP/"))
            {
                throw new IOException("Not an ICAP answer: " + statusLine);
            }
            // "ICAP/1.0 204 No Content" splits into version, status and reason. A line with no
            // status, such as "ICAP/1.0", ends in the IOException below.
            String[] parts = statusLine.split(" ", 3);
            int status;
            try
            {
                status = Integer.parseInt(parts[1].trim());
            }
            catch (RuntimeException e)
            {
                throw new IOException("Not an ICAP status line: " + statusLine, e);
            }
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            // Headers end at the first empty line or at end of stream. Lines without a name before
            // a colon are ignored, and a repeated header keeps its last value. Any encapsulated
            // body is not read.
            while ((line = line(in)) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            return new Response(status, headers);
        }

        private static String line(InputStream in) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // A line ends at LF and every CR is dropped, so both CRLF and a bare LF work.
            while ((b = in.read()) != -1)
            {
                if (b == '\n')
                {
                    break;
                }
                if (b != '\r')
                {
                    bytes.write(b);
                }
            }
            // null only when the stream ends before any byte. A final line without LF is still
            // returned.
            if (b == -1 && bytes.size() == 0)
            {
                return null;
            }
            // ISO-8859-1 maps each byte to one char, so decoding never fails.
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        private final Map<String, String> headers;

        private final int status;
    }
}
