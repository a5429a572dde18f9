/*
 * Fetches the page buffered by earlier PL/SQL calls on the connection and copies it onto the
 * servlet response. render runs a block holding only the get_page fragment, takes the content from
 * the lob Reader or else the text string, and reads header lines off the front of that stream. It
 * then streams the rest as the body or, when is_file is true, replaces the body with a BLOB or
 * BFILE download chosen by doc_info. A Status line sets the response status, other headers are
 * added, and the result reports whether any header or body byte was produced.
 */
package oracle.dbtools.rest.owa;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.HeaderUtils;
import oracle.dbtools.apex.OWAStatement;
import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.entities.EntityHeadersBuilder;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.io.IOStreams;

class OracleWebAgentResponse
{
  OracleWebAgentResponse(final JDBCStatements jdbc) {
    // initCGIEnvironment(false) on a fresh builder leaves both CGI and HTP init off, so this block
    // only reads output already produced on the same connection, such as the pre-hook's, and does
    // not reset it.
    renderResponse = OracleWebAgentCall.builder(jdbc).initCGIEnvironment(false)
      .renderResponse(true).build();
    this.jdbc = jdbc;
  }
  
  boolean render(final Connection conn, final HttpServletResponse response)
    throws SQLException, IOException {
    
    // Captured before anything is written so that a plain 200 from the page keeps a status already
    // set; this works only when the response exposes its state through ServletResponseState, and
    // otherwise SC_OK is assumed.
    final int existingStatus = existingStatus(response); 
    InputStream body = null;
    try (final BindableCall page = renderResponse.call(conn)) {
      boolean hasResponse = false;
      // get_page declares only OUT parameters, so an empty map is bound.
      page.bind(Collections.emptyMap());
      final Map<String,Object> results = page.execute();
      InputStream content = getStream(results);
      
      // The string output is used only when no LOB came back; these literal names must match the
      // parameter names declared on GET_PAGE.
      if (content == null) 
        content = StreamCopy.toInputStream((String) results.get("text"));
      
      // Reading the headers consumes the stream through the blank separator line, so whatever
      // remains in content is exactly the body; this must happen before content becomes the body.
      final EntityHeaders headers = consumeHeaders(content);
      body = content;
      // parseBoolean is true only for "true" in any letter case, and a null is_file counts as
      // false.
      final boolean isFile = Boolean.parseBoolean((String) results.get("is_file"));
      
      if (isFile) {
        final String docInfo = (String) results.get("doc_info");
        body = download(jdbc, conn, docInfo);
      }
      
      int status = HttpServletResponse.SC_OK;
      
      // Any header, including Status, counts as a response. The status header is not forwarded; if
      // several appear, the last one wins.
      for (final Map.Entry<CharSequence,String> header : headers.entries()) {
        hasResponse = true;
        
        if (InternalHeaders.STATUS_CODE.matches(header.getKey())) {
          status = HttpStatusCode.statusCode(header.getValue());
          continue;
        }
        
        response.addHeader(header.getKey().toString(), header.getValue());
      }

      // Set after the headers and before the body is written, because a servlet response can no
      // longer change its status once output is committed.
      setStatus(response, existingStatus, status);
      
      if (streams.copy(body, response.getOutputStream()) > 0) 
        hasResponse = true;
      
      return hasResponse;
    } catch (final IOException e) {
      // Read and write failures become an internal server error, while SQLException passes to the
      // caller unchanged.
      throw new InternalServerException(e);
    } finally {
      Closeables.close(body);
    }
  }

  private int existingStatus(final HttpServletResponse response) {
    int existingStatus = HttpServletResponse.SC_OK;
    
    if (response instanceof ServletResponseState)
      existingStatus = ((ServletResponseState) response).getStatus();
    
    return existingStatus;
  }

  private InputStream getStream(final Map<String, Object> results) {
    final Reader charStream = (Reader) results.get("lob");
    
    if (charStream == null)
      return null;
    
    return ReaderStream.stream(charStream, Text.defaultCharset());
  }
  
  /**
   * With an existing status of 401, a page status of 200 or none keeps 401, while a page status of
   * 404 replaces it.
   */
  private void setStatus(final HttpServletResponse response, final int existingStatus,
    final int status) {
    
    // If the status from the headers is `HttpServletResponse.SC_OK` (or absent),
    // the existing status of the response is retained; otherwise the new
    // status is applied.
    if (HttpServletResponse.SC_OK == status)
      response.setStatus(existingStatus);
    else 
      response.setStatus(status);
  }

  /**
   * Applies IgnoredResponseHeaders on top of the HeaderUtils filter already used in
   * HeaderIterator, and adds each value of a multi-valued header separately.
   */
  private static EntityHeaders consumeHeaders(final InputStream context) throws IOException {
    final EntityHeadersBuilder builder = Entities.headers();
    final Iterator<EntityHeader> iter = headers(context);
    
    while (iter.hasNext()) {
      final EntityHeader header = iter.next();
      
      if (!IgnoredResponseHeaders.getInstance().isIgnored(header.name())) 
        for (final String value : header.values())
          builder.add(header.name(), value);
    }
    
    return builder.build();
  }

  /**
   * alsoClose ties the call's lifetime to the returned stream, so the BindableCall stays open
   * while the body is copied and is closed by the finally in render.
   */
  private static InputStream download(final JDBCStatements jdbc, final Connection conn, 
    final Statement stmt) throws SQLException {
    
    final BindableCall download = jdbc.call(conn, stmt);
    download.bind(Collections.emptyMap());
    final Map<String,Object> results = download.execute();
    final InputStream content = (InputStream) results.get("content");
    return Closeables.alsoClose(content, download);
  }
  
  /**
   * "B" selects the BLOB download and "F" the BFILE download; any other value throws
   * IllegalArgumentException, and a null docInfo throws NullPointerException at equals.
   */
  private static InputStream download(final JDBCStatements jdbc, final Connection conn,
    final String docInfo) throws SQLException, IOException {
    
    if (docInfo.equals("B"))
      return download(jdbc, conn, OWAStatement.DOWNLOAD_BLOB.stmt());
    
    if (docInfo.equals("F"))
      return download(jdbc, conn, OWAStatement.DOWNLOAD_BFILE.stmt());
    
    throw new IllegalArgumentException("docInfo type not understood" + docInfo);
  }
  
  private static Iterator<EntityHeader> headers(final InputStream content) {
    if (null == content)
      throw new NullPointerException();
    
    return new HeaderIterator(content);
  }
  
  private static boolean ignored(final EntityHeader header) {
    return HeaderUtils.isIgnored(header.name());
  }

  /**
   * Yields header lines from the front of the stream one at a time and returns null once the blank
   * separator or the end of the stream is reached.
   */
  private static final class HeaderIterator extends AbstractIterator<EntityHeader>
  {
    private HeaderIterator(final InputStream content) {
      this.content = content;
    }
    
    @Override
    protected EntityHeader advance() {
      EntityHeader header = null;
      
      if (!finished) {
        while (header == null) {

           final String line = nextLine(); 
           // nextLine also returns an empty string at end of stream, so this check ends iteration
           // both at the blank separator and when the content holds no body.
           if (line.isEmpty()) {
             finished = true;
             return null;
           }
           
           // Lines without a colon are skipped, and so are headers HeaderUtils ignores, so the
           // loop keeps reading until it finds a usable header or finishes.
           final int delimiter = line.indexOf(':');
           if (delimiter != -1) {
             String name = line.substring(0, delimiter).trim();
             String value = line.substring(delimiter + 1).trim();
             
             // A Status line is renamed to the internal status-code header, and its value is
             // normalized through HttpStatusCode so render can read it back as a number.
             if (STATUS_PSEUDO_HEADER.equalsIgnoreCase(name)) {
               name = InternalHeaders.STATUS_CODE.toString();
               value = HttpStatusCode.statusCode(value) + "";
             }
             
             final EntityHeader hdr = Entities.header(name, value);
             
             if (!ignored(hdr))
               header = hdr;
           }
        }
      }

      return header;
    }
    
    // Reads one trimmed line, up to a newline or the end of the stream.
    private String nextLine() {
      try {
        final StringBuilder line = new StringBuilder();
        boolean eol = false;
        // Reads single bytes and appends each as one char, stopping at the newline so the stream
        // is left at the start of the next line or the body; trim then strips a trailing carriage
        // return.
        int data = content.read();
        
        while (!eol) {
          if (-1 == data || '\n' == data)
            eol = true;
          else { 
            line.append((char) data);
            data = content.read();
          }
        }
        
        return line.toString().trim();
      } catch (final IOException e) {
        throw new InternalServerException(e);
      }
    }
    
    private final InputStream content;
    private boolean finished = false;
    
    // Some SQL bindings return this non-standard header, Status
    private static final String STATUS_PSEUDO_HEADER = "Status";
  }

  /**
   * Used by render to copy the body, and its returned byte count decides whether the body counts
   * as a response.
   */
  private final IOStreams streams = IOStreamsProvider.getInstance();
  private final OracleWebAgentCall renderResponse;
  private final JDBCStatements jdbc;
}
