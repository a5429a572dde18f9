package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import icap.ICAPServer;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.testing.Settings;

/**
 * A file uploaded to the PL/SQL gateway (a {@code multipart/form-data} POST, read by
 * {@link FileUpload} as {@link ModApex} reads it): form fields become parameters, each file is
 * scanned by the ICAP server (the stand-in {@link ICAPServer}) and handed to the upload hooks, whose
 * SQL only an Oracle database runs.
 */
class FileUploadTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the ICAP server take a free port. upload() passes the actual port,
        // icap.port(), in the settings.
        icap = ICAPServer.start(0, 1024);
        conn = GatewayContexts.emulator("pgwupload");
    }

    @AfterAll
    static void stop() throws Exception
    {
        icap.close();
        conn.close();
    }

    @Test
    void cleanFileIsScannedAndReachesTheDatabase() throws Exception
    {
        // The count is read before and after the upload, so scans made by the other test do not
        // affect the check.
        int scans = icap.scans();
        try (ModApexContext ctx = upload("Quarterly figures, nothing to worry about."))
        {
            new FileUpload(ctx).loadFiles();
            // Form fields become parameters even though the database part of the upload fails.
            assertEquals("100", ctx.getParameter("p_flow_id"));
            assertEquals(scans + 1, icap.scans());
            // the document table insert fails on Derby, so no stored name is given to the field
            assertNull(ctx.getParameter("f01"));
        }
    }

    @Test
    void infectedFileStopsTheUpload() throws Exception
    {
        try (ModApexContext ctx = upload(ICAPServer.EICAR))
        {
            assertThrows(InfectedFileException.class, () -> new FileUpload(ctx).loadFiles());
        }
    }

    private static ModApexContext upload(String content) throws IOException
    {
        // Lines end in CRLF as multipart requires. The body ends with the boundary followed by
        // "--", which closes it.
        String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"p_flow_id\"\r\n\r\n100\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"f01\"; filename=\"notes.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
        // ISO-8859-1 maps each char to one byte, so Content-Length equals the body's length for
        // this text.
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        return GatewayContexts.context(
                GatewayContexts.request("POST", "wwv_flow.accept", new ByteArrayInputStream(bytes),
                        "Content-Type", "multipart/form-data; boundary=" + BOUNDARY, "Content-Length", String.valueOf(bytes.length)),
                conn, Settings.of("icap.server", "localhost", "icap.port", String.valueOf(icap.port())));
    }

    private static final String BOUNDARY = "pgw-boundary";

    /**
     * Shared by both tests, and closed in stop() after the ICAP server.
     */
    private static Connection conn;

    private static ICAPServer icap;
}
