/*
 * Turns an OWA response into a PDF when its X-APEX-Listener-Post header equals "fop2pdf", and
 * declines all other responses untouched. postProcess takes the response text from a file download
 * stream, a CLOB or the plain content. requestTOPDF splits that text into XML data and an XSL
 * stylesheet, transforms them to XSL-FO with FOPUtils and writes the rendered PDF directly to the
 * servlet output.
 */
package oracle.dbtools.apex.hooks.postProcess;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.jdbc.BlobInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.fop.FOPUtils;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;

import org.xml.sax.SAXException;

public class FOP2PDF implements IPostProcessor {

	private static final Log LOG = Log.get(FOP2PDF.class);

	@Override
	public IProcessor.STATUS postProcess(ModApexContext ctx, OWAResults results) {
		// only handle responses flagged for fop2pdf
		if (results.getHeader("X-APEX-Listener-Post") != null
				&& results.getHeader("X-APEX-Listener-Post").equals("fop2pdf")) {
			HttpServletResponse response = ctx.getHttpServletResponse();
			// The PDF type is set before any conversion, so on failure the error text written
			// below is sent under this type.
			response.setContentType("application/pdf");

			try {

				String content = results.getContent();
				// A file download takes precedence over a CLOB result; if neither applies, the
				// plain content read above is used.
				if (ctx.getOWA().isFileDownload()) {
					BlobInputStream bytes = null;
					try {
						bytes = ctx.getOWA().getDownloadStream();
						content = StreamCopy.string(bytes);
					} finally {
						Closeables.close(bytes);
					}
				} else if (results.isClob()) {
					Reader chars = null;
					try {
						chars = results.getCharacterStream();
						content = StreamCopy.string(chars);
					} finally {
						Closeables.close(chars);
					}
				}
				UriRequest uri = UriRequest.uriRequest(ctx.getHttpServletRequest());
				Configuration conf = ctx.getConfiguration();
				requestTOPDF(uri.getBaseURI(), conf, response.getOutputStream(), content);
			} catch (Exception e) {
				LOG.severe(e);
				try {
					ctx.write(e.getLocalizedMessage());
				} catch (UnsupportedEncodingException e1) {
					LOG.severe(e);
				} catch (IOException e1) {
					LOG.severe(e);
				}

			}
		} else {
			return IProcessor.STATUS.DECLINED;
		}
		return IProcessor.STATUS.HANDLED;

	}

	private void requestTOPDF(URI baseUri, Configuration conf, OutputStream out, String feed)
			throws TransformerException, SAXException, IOException, ParserConfigurationException {

		// the feed holds the XML data in a DOCUMENT element followed by the
		// xsl stylesheet; transform the data to FO and render it as PDF

		int dataStart = feed.indexOf("<DOCUMENT>");
		// Each end index includes its closing tag, so "<DOCUMENT><ROW/></DOCUMENT>" is kept whole;
		// text outside the two slices is ignored.
		int dataEnd = feed.indexOf("</DOCUMENT>") + "</DOCUMENT>".length();

		int xslStart = feed.indexOf("<xsl:stylesheet");
		int xslEnd = feed.indexOf("</xsl:stylesheet>") + "</xsl:stylesheet>".length();

		String data = feed.substring(dataStart, dataEnd);
		String xsl = feed.substring(xslStart, xslEnd);
		FOPUtils fopUtil = new FOPUtils(baseUri, conf);
		String fop = fopUtil.xml2fop(data, xsl);
		fopUtil.fop2pdf(out, fop);
	}

}
