// Stand-in for an outside anti-virus server speaking ICAP (RFC 3507): only the dialogue the program's
// ICAP client uses (OPTIONS, then RESPMOD or REQMOD with Preview and 100 Continue), flagging the
// EICAR anti-virus test string.
package icap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small ICAP server on the loopback interface with one anti-virus service. {@code OPTIONS} tells
 * the methods, the preview size and that {@code 204} answers are allowed. {@code RESPMOD} and
 * {@code REQMOD} read the encapsulated HTTP message; with a preview, the server asks for the rest of
 * the body ({@code 100 Continue}) unless the preview already holds the whole body or the test
 * string. A body holding the EICAR test string is answered {@code 200} with
 * {@code X-Infection-Found} and a replaced body; any other body {@code 204 No Content} (or
 * {@code 200} with the message unchanged when the client does not allow {@code 204}).
 * <p>
 * Run it with {@code java -cp <classes> icap.ICAPServer <port> [<preview size>]}.
 */
public final class ICAPServer implements Closeable
{
    /**
     * The EICAR anti-virus test string: every anti-virus product reports it as infected.
     */
    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private ICAPServer(ServerSocket socket, int previewSize)
    {
        this.socket = socket;
        this.previewSize = previewSize;
    }

    /**
     * Starts a server on the loopback interface.
     *
     * @param port the port, 0 for a free one
     * @param previewSize the preview size offered in the OPTIONS answer
     */
    public static ICAPServer start(int port, int previewSize) throws IOException
    {
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ICAPServer server = new ICAPServer(socket, previewSize);
        Thread acceptor = new Thread(server::accept, "icap-server-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        if (args.length < 1)
        {
            System.err.println("usage: icap.ICAPServer <port> [<preview size>]");
            System.exit(2);
        }
        int preview = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PREVIEW;
        ICAPServer server = start(Integer.parseInt(args[0]), preview);
        System.out.println("ICAP server at icap://localhost:" + server.port() + "/" + SERVICE);
        Thread.currentThread().join();
    }

    /**
     * @return the port the server listens on
     */
    public int port()
    {
        return socket.getLocalPort();
    }

    /**
     * @return how many bodies were scanned so far
     */
    public int scans()
    {
        return scans.get();
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }

    private void accept()
    {
        while (!socket.isClosed())
        {
            try
            {
                Socket connection = socket.accept();
                Thread worker = new Thread(() -> serve(connection), "icap-connection");
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException e)
            {
                // the server socket was closed
            }
        }
    }

    /**
     * Answers the requests of one connection until the client closes it.
     */
    private void serve(Socket connection)
    {
        try (Socket s = connection)
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = line(in)) != null)
            {
                if (requestLine.isEmpty())
                {
                    continue;
                }
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = headers(in);
                if (parts.length != 3 || !parts[2].startsWith("ICAP/"))
                {
                    answer(out, "400 Bad Request", "Encapsulated: null-body=0");
                    return;
                }
                String method = parts[0].toUpperCase(Locale.ROOT);
                if (!parts[1].toLowerCase(Locale.ROOT).endsWith("/" + SERVICE.toLowerCase(Locale.ROOT)))
                {
                    answer(out, "404 ICAP Service Not Found", "Encapsulated: null-body=0");
                }
                else if ("OPTIONS".equals(method))
                {
                    answer(out, "200 OK", "Methods: RESPMOD, REQMOD", "Service: Stand-in anti-virus", "Allow: 204", "Preview: " + previewSize,
                            "Transfer-Preview: *", "Encapsulated: null-body=0");
                }
                else if ("RESPMOD".equals(method) || "REQMOD".equals(method))
                {
                    modify(in, out, method, headers);
                }
                else
                {
                    answer(out, "405 Method Not Allowed", "Encapsulated: null-body=0");
                }
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    private void modify(InputStream in, OutputStream out, String method, Map<String, String> headers) throws IOException
    {
        Map<String, Integer> sections = encapsulated(headers.get("encapsulated"));
        String bodyName = "REQMOD".equals(method) ? "req-body" : "res-body";
        Integer bodyOffset = sections.get(bodyName);
        int headerLength = bodyOffset != null ? bodyOffset : sections.getOrDefault("null-body", 0);
        byte[] http = read(in, headerLength);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (bodyOffset != null)
        {
            boolean complete = chunks(in, body);
            if (headers.containsKey("preview") && !complete && !infected(body))
            {
                answer(out, "100 Continue");
                chunks(in, body);
            }
        }
        scans.incrementAndGet();
        if (infected(body))
        {
            byte[] message = "The file holds a virus and was removed.".getBytes(StandardCharsets.US_ASCII);
            String replaced = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\nContent-Length: " + message.length + "\r\n\r\n";
            answer(out, "200 OK", "X-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File;",
                    "Encapsulated: res-hdr=0, res-body=" + replaced.length());
            out.write(replaced.getBytes(StandardCharsets.US_ASCII));
            chunk(out, message);
            out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        else if (allows204(headers))
        {
            answer(out, "204 No Content", "Encapsulated: null-body=0");
        }
        else
        {
            String kind = "REQMOD".equals(method) ? "req" : "res";
            answer(out, "200 OK", "Encapsulated: " + kind + "-hdr=0, " + kind + "-body=" + http.length);
            out.write(http);
            if (body.size() > 0)
            {
                chunk(out, body.toByteArray());
            }
            out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private static boolean allows204(Map<String, String> headers)
    {
        String allow = headers.get("allow");
        return headers.containsKey("preview") || (allow != null && allow.contains("204"));
    }

    private void answer(OutputStream out, String status, String... headers) throws IOException
    {
        StringBuilder text = new StringBuilder("ICAP/1.0 ").append(status).append("\r\n");
        // The ISTag is always the fixed IS_TAG, so it never changes here, unlike a real ICAP
        // server, which changes its ISTag whenever its service, such as its virus signatures,
        // changes.
        text.append("ISTag: \"").append(IS_TAG).append("\"\r\n");
        for (String header : headers)
        {
            text.append(header).append("\r\n");
        }
        text.append("\r\n");
        out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Reads chunks up to the last, empty one.
     *
     * @return true when the client marked the end of the body ({@code ieof}) in the last chunk
     */
    private static boolean chunks(InputStream in, ByteArrayOutputStream body) throws IOException
    {
        while (true)
        {
            String size = line(in);
            if (size == null)
            {
                throw new IOException("body cut short");
            }
            int semicolon = size.indexOf(';');
            String extension = semicolon < 0 ? "" : size.substring(semicolon + 1).trim();
            int length = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
            if (length == 0)
            {
                line(in);
                return "ieof".equals(extension);
            }
            body.write(read(in, length));
            line(in);
        }
    }

    private static void chunk(OutputStream out, byte[] bytes) throws IOException
    {
        out.write((Integer.toHexString(bytes.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The sections of an {@code Encapsulated} header, such as {@code res-hdr=0, res-body=120}.
     */
    private static Map<String, Integer> encapsulated(String value)
    {
        Map<String, Integer> sections = new LinkedHashMap<>();
        if (value != null)
        {
            for (String part : value.split(","))
            {
                String[] pair = part.trim().split("=");
                if (pair.length == 2)
                {
                    sections.put(pair[0].trim().toLowerCase(Locale.ROOT), Integer.valueOf(pair[1].trim()));
                }
            }
        }
        return sections;
    }

    private static Map<String, String> headers(InputStream in) throws IOException
    {
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = line(in)) != null && !line.isEmpty())
        {
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static boolean infected(ByteArrayOutputStream body)
    {
        return new String(body.toByteArray(), StandardCharsets.ISO_8859_1).contains(EICAR);
    }

    private static String line(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
        {
            if (b != '\r')
            {
                bytes.write(b);
            }
        }
        if (b == -1 && bytes.size() == 0)
        {
            return null;
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] read(InputStream in, int length) throws IOException
    {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length)
        {
            throw new IOException("message cut short");
        }
        return bytes;
    }

    private final int previewSize;

    private final AtomicInteger scans = new AtomicInteger();

    private final ServerSocket socket;

    private static final int DEFAULT_PREVIEW = 1024;

    private static final String IS_TAG = "stand-in-1";

    private static final String SERVICE = "SCAN";
}
