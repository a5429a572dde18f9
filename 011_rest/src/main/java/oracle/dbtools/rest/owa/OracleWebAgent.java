/*
 * Runs a request through the database web gateway (sys.owa) and turns the page it produces into
 * the servlet response. init sends the request's CGI-style headers to the gateway's init call at
 * most once per request and marks the request with an attribute. renderResponse then fetches the
 * generated page from the same connection. It parses the header block at the top of the page into
 * response headers and a status, can swap the body for a downloaded BLOB or BFILE, and streams the
 * rest to the client. Both calls do nothing when the connection's type is OTHER. When
 * owa.trace.sql is set, init also writes an equivalent PL/SQL block to a buffer.
 */
package oracle.dbtools.rest.owa;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.HeaderUtils;
import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.apex.OWAStatement;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.entities.EntityHeadersBuilder;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

@Provides
public class OracleWebAgent {


    @Inject
    public OracleWebAgent( Log log,
                           ResourceGeneratorConnections connections,
                           JDBCStatements jdbc,
                           IOStreams streams,
                           @Named("owa.trace.sql") boolean trace) {

        this.log = log;
        // Availability is fixed when the object is built, so the connection type is not checked
        // again on later calls.
        this.available = ConnectionType.OTHER != ConnectionType.type( connections.getConnection() );
        this.conn = connections.getConnection();
        this.jdbc = jdbc;
        this.streams = streams;
        // The buffer exists only when owa.trace.sql is true; a null trace makes traceOWAInit do
        // nothing.
        this.trace = trace ? new StringBuilder() : null;
    }

    public boolean available() {

        return available;
    }

    /**
     * Returns the request the caller should use from now on. After the first init this is the
     * request built by HttpRequests carrying OWA_INIT_DONE_ATTR; if the caller kept the old
     * object, a later call would run init again. When the agent is unavailable or init is already
     * done, the same request comes back unchanged.
     */
    public HttpServletRequest init( HttpServletRequest request )
            throws SQLException {

        final Boolean initAlreadyDone = (Boolean)request.getAttribute( OWA_INIT_DONE_ATTR );

        // Comparing by reference with Boolean.TRUE works because this class stores exactly that
        // constant. A missing attribute (null) counts as not done.
        if ( Boolean.TRUE != initAlreadyDone && available ) {
            OWAHeaders oh = new OWAHeaders( conn.getMetaData().getUserName(), LegacyHeaders.legacyHeaders(request) );
            final OWA.Headers hdrs = oh.getHeaders( request );
            traceOWAInit( hdrs );
            final Map<String,Object> parameters = new HashMap<>();
            parameters.put( "num_headers", hdrs.getSize() );
            parameters.put( "header_names", hdrs.getNames() );
            parameters.put( "header_values", hdrs.getValues() );
            try( BindableCall init = jdbc.call( conn, OWAStatement.INIT.stmt() ) ) {
                init.bind( parameters );
                init.execute();
            }

            // Mark the request so init is not called again
            return HttpRequests.getInstance()
                    .modify( request )
                    .addAttribute( OWA_INIT_DONE_ATTR, Boolean.TRUE )
                    .build();
        }

        return request;
    }

    /**
     * Returns true if at least one header was parsed or at least one body byte was copied. It
     * returns false when the agent is unavailable or the page is empty. Any IOException is
     * rethrown as InternalServerException.
     */
    @SuppressWarnings("unchecked")
	public boolean renderResponse( HttpServletResponse response )
        throws SQLException, IOException {
        if ( !available ) {
            return false;
        }
        // The status is read before anything is written, so a status already set on a
        // ServletResponseState is kept when the page does not set its own.
        final int responseStatusCode = existingStatus(response);

        boolean hasResponse = false;
        InputStream content = null;
        try ( BindableCall page = jdbc.call( conn, OWAStatement.GET_PAGE.stmt() ) ) {
            page.bind( Collections.emptyMap() );
            final Map<String,Object> results = page.execute();
            // The page arrives either as a character LOB under "lob" or, when that is absent, as
            // the string under "text". Either way it becomes one byte stream.
            content = getStream(results);
            if ( null == content ) {
                final String text = (String)results.get("text");
                content = StreamCopy.toInputStream( text );
            }
            // This consumes the header block from the front of the stream and leaves it positioned
            // at the first body byte, so it must run before the body copy below.
            final EntityHeaders headers = consumeHeaders( content );
            // parseBoolean accepts only "true", in any letter case; null or any other value means
            // the page is not a file.
            boolean isFile = Boolean.parseBoolean((String)results.get("is_file"));
            if (isFile){ 
            	String docInfo = (String) results.get("doc_info");
            	content = OracleWebAgent.download(jdbc, conn, docInfo);
            	}
            int status = 200;
            // Each parsed header marks the response as present. The status pseudo-header sets the
            // code instead of being sent as a header.
            for ( final Map.Entry<CharSequence,String> header : headers.entries() ) {
                hasResponse = true;
                if ( InternalHeaders.STATUS_CODE.matches( header.getKey() ) ) {
                    status = HttpStatusCode.statusCode( header.getValue() );
                } else {
                    response.addHeader( header.getKey().toString(), header.getValue() );
                }
            }
            setStatus(response, responseStatusCode, status);

            if (streams.copy(content, response.getOutputStream()) > 0) {
                hasResponse = true;
            }
        } catch ( final IOException e ) {
            throw new InternalServerException( e );
        } finally {
            // Closes whichever stream content refers to at this point, either the page stream or
            // the downloaded file.
            Closeables.close( content );
        }

        return hasResponse;
    }

    private int existingStatus(HttpServletResponse response) {
        int responseStatusCode = 200;
        if (response  instanceof ServletResponseState) {
            responseStatusCode = (((ServletResponseState) response)).getStatus();
        }
        return responseStatusCode;
    }

    @SuppressWarnings("unchecked")
	private InputStream getStream(Map<String, Object> results) {

        final Reader lob = (Reader) results.get("lob");
        if ( null != lob ) {
            return ReaderStream.stream( lob, Text.defaultCharset() );
        }
        return null;
    }

    /**
     * Example: with an existing status of 201 and no Status line in the page, the response keeps
     * 201; a page status of 404 gives 404. A page status of 200 never replaces an existing non-200
     * status.
     */
    private void setStatus( HttpServletResponse response, int responseStatusCode, int status  ) {
    	// A non-200 status from the page headers overrides the existing status
        if (200 == status) {
            response.setStatus(responseStatusCode);
        } else {
            response.setStatus( status );
        }
    }

    /**
     * Each call appends one more block to the buffer. The block declares name and value arrays,
     * fills them with this request's headers, and calls init_cgi_env with them.
     */
    private void traceOWAInit( OWA.Headers headers ) {
        if ( null != trace ) {
            trace.append( "/\ndeclare\n" )
                    .append( "\tl_names sys.owa.vc_arr;\n" )
                    .append( "\tl_values sys.owa.vc_arr;\n" )
                    .append( "begin\n" );

            final String[] names = headers.getNames();
            final String[] values = headers.getValues();

            final int size = names.length;

            // PL/SQL arrays are indexed from 1
            for ( int i = 0; i < size; i++ ) {
                final int index = i+1;
                final String name = names[i];
                final String value = values[i];
                trace.append( "\tl_names(" ).append( index ).append( ") := '" ).append( name ).append( "';" );
                trace.append( "\t\tl_values(" ).append( index ).append( ") := " );
                // A null value is written as the PL/SQL null literal; other values are put in
                // single quotes. Example: names {"A","B"} produce l_names(1) := 'A'; and
                // l_names(2) := 'B';.
                if ( null == value ) {
                    trace.append( "null" );
                } else {
                    trace.append( "'" ).append( value ).append( "'" );
                }
                trace.append( ";\n" );
            }

            trace.append( "\tsys.owa.init_cgi_env (\n" )
                    .append( "\t\tnum_params => l_names.count,\n" )
                    .append( "\t\tparam_name => l_names,\n" )
                    .append( "\t\tparam_val  => l_values );\n" )
                    .append( "end;\n" )
                    .append( "/\n" );
        }
    }

    /**
     * X-ORACLE-IGNORE is matched without regard to case. A header with several values becomes one
     * builder entry per value.
     */
    private static EntityHeaders consumeHeaders( InputStream context ) throws IOException {

        final EntityHeadersBuilder builder = Entities.headers();
        final Iterator<EntityHeader> iter = headers( context );
        while ( iter.hasNext() ) {
            final EntityHeader header = iter.next();
            if ( !X_ORACLE_IGNORE.equalsIgnoreCase( header.name() ) ) {
                for (String value : header.values()) {
                    builder.add(header.name(), value);
                }
            }
        }

        return builder.build();
    }


    /**
     * The call is not closed here. The returned stream is built by Closeables.alsoClose from the
     * content and the call, so the call stays open while the caller reads the content.
     */
    private static InputStream download(JDBCStatements jdbc, Connection conn, Statement stmt) throws SQLException {
        final BindableCall download = jdbc.call(conn, stmt);
        download.bind(Collections.emptyMap());
        Map<String,Object> results = download.execute();
        InputStream content = (InputStream) results.get("content");
        return Closeables.alsoClose(content, download);
    }

    /**
     * The comparison is case-sensitive: "B" selects a BLOB and "F" a BFILE. Any other value throws
     * IllegalArgumentException, which renderResponse does not catch.
     */
    private static InputStream download(JDBCStatements jdbc, Connection conn, String docInfo) throws SQLException, IOException {

        if(docInfo.equals("B")){ // retrieving a blob
            return download(jdbc, conn, OWAStatement.DOWNLOAD_BLOB.stmt());
        } else if(docInfo.equals("F")){ // retrieving a bfile
            return download(jdbc, conn, OWAStatement.DOWNLOAD_BFILE.stmt());
        } else {
            throw new IllegalArgumentException("docInfo type not understood" + docInfo);
        }
    }

    /**
     * A null stream is rejected here, before the iterator ever reads from it.
     */
    private static Iterator<EntityHeader> headers( InputStream content ) {
        if ( null == content ) {
            throw new NullPointerException();
        }
        return new HeaderIterator( content );
    }

    private static boolean ignored( EntityHeader header ) {

        return HeaderUtils.isIgnored(header.name());
    }


    private final boolean available;
    final Connection conn;
    private final JDBCStatements jdbc;
    private final Log log;
    private final IOStreams streams;
    private final StringBuilder trace;

    private static final String OWA_INIT_DONE_ATTR = OracleWebAgent.class.getName() + ".initDone";
    private static final String X_ORACLE_IGNORE = "X-ORACLE-IGNORE";

    /**
     * Reads the header block from the start of the page, one header per line, until the first
     * empty line or the end of the stream. Because it reads single bytes, nothing after the blank
     * line is consumed, which leaves the body for the caller.
     */
    private static final class HeaderIterator extends AbstractIterator<EntityHeader> {

        private HeaderIterator( InputStream content ) {

            this.content = content;
        }

        /**
         * Returns the next header that is kept, or null once the block has ended. Lines without a
         * colon and headers that HeaderUtils reports as ignored are skipped, and the loop moves on
         * to the next line.
         */
        protected EntityHeader advance() {

            EntityHeader header = null;
            if ( !finished ) {
                while ( null == header ) {
                    final String line = nextLine();
                    // nextLine also returns an empty string at the end of the stream, so a page
                    // without a blank line still stops here.
                    if ( line.isEmpty() ) {
                        finished = true;
                        break;
                    }

                    // Only the first colon splits the line, so a value may contain colons:
                    // "X-Time: 10:30" gives the name X-Time and the value 10:30.
                    final int delimiter = line.indexOf(':');
                    if ( -1 == delimiter ) {
                        continue;
                    }

                    String name = line.substring( 0, delimiter ).trim();
                    String value = line.substring( delimiter + 1 ).trim();
                    // A Status line, in any letter case, becomes the internal status-code header,
                    // with its value turned into a number by HttpStatusCode.
                    if ( STATUS_PSEUDO_HEADER.equalsIgnoreCase( name ) ) {
                        name = InternalHeaders.STATUS_CODE.toString();
                        value = "" + HttpStatusCode.statusCode( value );
                    }

                    final EntityHeader hdr = Entities.header( name, value );
                    if ( !ignored( hdr ) ) {
                        header = hdr;
                    }
                }
            }

            return header;
        }

        /**
         * Reads single bytes up to a line feed (byte 10) or the end of the stream. The line feed
         * is consumed but not kept, and trim removes a trailing carriage return and surrounding
         * spaces. Each byte is appended as one char.
         */
        private String nextLine() {
            try {
                final StringBuilder line = new StringBuilder();
                boolean eol = false;
                int data = content.read();
                while ( !eol ) {
                    if ( ( -1 == data ) || ( 10 == data ) ) {
                        eol = true;
                    } else {
                        line.append( (char)data );
                        data = content.read();
                    }
                }

                return line.toString().trim();
            } catch ( final IOException e ) {
                // advance cannot throw IOException, so read failures are rethrown as
                // InternalServerException.
                throw new InternalServerException( e );
            }
        }

        private final InputStream content;
        private boolean finished = false;

        private static final String STATUS_PSEUDO_HEADER = "Status";
    }
}
