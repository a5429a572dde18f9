/*
 * Runs the fop2pdf post-processor directly over a gateway context on a shared emulator connection,
 * with no web server involved. context() builds a fresh context per call and keeps its synthetic
 * response in a field. post() feeds that context a marked page, first through
 * HeaderUtils.processHeaders and then through ProcessorRegistry.postProcess. After the context
 * closes, post() reads the body the processor wrote. The connection is opened once for the class
 * and closed after the last test.
 */
package oracle.dbtools.apex.hooks.postProcess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.apex.GatewayContexts;
import oracle.dbtools.apex.HeaderUtils;
import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.testing.Settings;

/**
 * A gateway page marked {@code X-APEX-Listener-Post: fop2pdf} (its XML data in a {@code DOCUMENT}
 * element and an XSL-FO stylesheet) rendered as PDF by Apache FOP, handed over as
 * {@code ModApex} hands over the page a procedure produced.
 */
class FOP2PDFTest
{
    @BeforeAll
    static void connect() throws Exception
    {
        conn = GatewayContexts.emulator("pgwfop");
    }

    @AfterAll
    static void disconnect() throws Exception
    {
        conn.close();
    }

    @Test
    void markedPageIsRenderedAsPdf() throws Exception
    {
        // post() decodes the bytes as ISO-8859-1, which maps each byte to one char, so the binary
        // PDF text keeps its leading "%PDF-" signature intact.
        String body = post(STYLESHEET);
        assertEquals("application/pdf", response.getContentType());
        assertTrue(body.startsWith("%PDF-"), body);
    }

    @Test
    void badStylesheetGivesItsErrorInsteadOfAPdf() throws Exception
    {
        // Removing the closing fo:root tag leaves the stylesheet's XML unbalanced. The processor
        // must still answer HANDLED, inside post(), but with a non-empty body that is not a PDF.
        String body = post(STYLESHEET.replace("</fo:root>", ""));
        assertFalse(body.startsWith("%PDF-"));
        assertFalse(body.isEmpty());
    }

    @Test
    void unmarkedPageIsLeftToTheGateway() throws Exception
    {
        try (ModApexContext ctx = context())
        {
            // The header block has no X-APEX-Listener-Post line, so the registry declines the page
            // even though processHeaders is not called here.
            OWAResults page = new OWAResults(null, "Content-Type: text/html", "<p>plain</p>");
            assertEquals(IProcessor.STATUS.DECLINED, ProcessorRegistry.postProcess(ctx, page));
        }
    }

    private String post(String stylesheet) throws Exception
    {
        try (ModApexContext ctx = context())
        {
            // Headers are newline-separated lines. The body is the XML data, then a newline, then
            // the stylesheet that turns DOCUMENT/TITLE into one block of text.
            OWAResults page = new OWAResults(null, "Content-Type: text/html\nX-APEX-Listener-Post: fop2pdf",
                    "<DOCUMENT><TITLE>Quarterly report</TITLE></DOCUMENT>\n" + stylesheet);
            HeaderUtils.processHeaders(page, ctx);
            assertEquals(IProcessor.STATUS.HANDLED, ProcessorRegistry.postProcess(ctx, page));
        }
        // The body is read after the try block has closed the context; the response field still
        // holds the object captured in context().
        try (InputStream in = response.getBodyStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private ModApexContext context() throws Exception
    {
        ModApexContext ctx = GatewayContexts.context(GatewayContexts.request("GET", "report", null), conn, Settings.of());
        // Kept in an instance field because post() needs it once ctx is out of scope. JUnit 5
        // makes a new test instance per method by default, so the field is not shared between
        // tests.
        response = (SyntheticHttpResponse) ctx.getHttpServletResponse();
        return ctx;
    }

    private SyntheticHttpResponse response;

    private static Connection conn;

    /**
     * An A4 page (21 by 29.7 cm) with a 2 cm body margin, whose only content is the value of
     * DOCUMENT/TITLE, here "Quarterly report".
     */
    private static final String STYLESHEET = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:template match=\"/\">"
            + "<fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"page\" page-height=\"29.7cm\" page-width=\"21cm\">"
            + "<fo:region-body margin=\"2cm\"/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"page\"><fo:flow flow-name=\"xsl-region-body\">"
            + "<fo:block><xsl:value-of select=\"DOCUMENT/TITLE\"/></fo:block></fo:flow></fo:page-sequence></fo:root>"
            + "</xsl:template></xsl:stylesheet>";
}
