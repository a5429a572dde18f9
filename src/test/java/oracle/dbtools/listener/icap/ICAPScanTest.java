/*
 * Tests the virus scan of uploaded content by building a fresh ICAPScan for each case from
 * settings that name localhost and a port, handing it a byte stream and checking what comes back.
 * One ICAPServer is started before all tests and closed after them, and every case shares it, so
 * the clean-file test measures its scan counter against a baseline. The unreachable case binds and
 * releases a port to get one nobody listens on. It also counts temporary files before and after
 * the scan to check that none are left behind.
 */
package oracle.dbtools.listener.icap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import icap.ICAPServer;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.testing.Settings;

/**
 * The virus scan of uploaded files against an ICAP server (the stand-in {@link ICAPServer}, whose
 * preview is shorter than the files, so the client is asked for the rest).
 */
class ICAPScanTest
{
    @BeforeAll
    static void start() throws IOException
    {
        // Port 0 asks for any free port, and the tests read the chosen one back through
        // server.port().
        server = ICAPServer.start(0, 16);
    }

    @AfterAll
    static void stop() throws IOException
    {
        server.close();
    }

    @Test
    void cleanFileIsScannedAndPassedOnUnchanged() throws IOException
    {
        byte[] clean = "A clean file, longer than the preview of the server.".getBytes(StandardCharsets.US_ASCII);
        // Other tests share the server, so the count is taken as a baseline and this scan must add
        // exactly one.
        int scans = server.scans();
        try (InputStream scanned = scan(clean, server.port(), "true"))
        {
            assertArrayEquals(clean, scanned.readAllBytes());
        }
        assertEquals(scans + 1, server.scans());
    }

    @Test
    void infectedFileIsRefusedWithAndWithoutPreview()
    {
        byte[] infected = ("Some text first, then " + ICAPServer.EICAR).getBytes(StandardCharsets.US_ASCII);
        assertThrows(InfectedFileException.class, () -> scan(infected, server.port(), "true"));
        // Both values of the setting must end in the same refusal.
        assertThrows(InfectedFileException.class, () -> scan(infected, server.port(), "false"));
    }

    @Test
    void unreachableServerMakesTheScanUnavailable() throws IOException
    {
        int closedPort;
        // Closing the socket at once frees the port, leaving a number on which no server should be
        // listening.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Files whose names start with virusScanning are counted before and after the scan, so a
        // failed scan must not leave a buffer file behind.
        FilenameFilter buffers = (folder, name) -> name.startsWith("virusScanning");
        int buffered = tmp.list(buffers).length;
        assertThrows(UnavailableException.class, () -> scan("A file nobody can scan.".getBytes(StandardCharsets.US_ASCII), closedPort, "true"));
        assertEquals(buffered, tmp.list(buffers).length);
    }

    /**
     * Builds a new ICAPScan per call, so each call connects afresh. assertThrows wraps only this
     * call, so a refusal must surface while scanStream runs, not later when the result is read.
     */
    private static InputStream scan(byte[] content, int port, String preview)
    {
        ICAPScan scan = new ICAPScan(Log.get(ICAPScan.class),
                Settings.of("icap.server", "localhost", "icap.port", String.valueOf(port), "icap.prview", preview));
        return scan.scanStream(new ByteArrayInputStream(content));
    }

    private static ICAPServer server;
}
