/*
 * Serves one database row as an HTTP response body. Column 1 gives the content type, column 2 the
 * body, and an optional column 3 an attachment file name. massage turns LOB and Datum values into
 * streams or strings, contentAsStream merges those forms into one InputStream, and service copies
 * that stream to the response. The stream, result set and statement are closed together at the
 * end, and SQL errors are passed to ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCItemDoesNotExistException;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.sql.Datum;

/**
 * MediaResourceGenerator: A ResourceGenerator for sending BLOBs/CLOBs with contentType, and optional attachment
 * name to HTTP clients. A Media ResourceMetadata requires media_type and lob content
 * and optional attachment name.
 */
@Provides
@Named("resource/lob")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id ="MEDIA_LABEL"),
        description = @TranslatableText(type = ResourceGeneratorMessages.class, id  = "MEDIA_DESCRIPTION"),
                        example = "select mime_type,content from media where path=:path")
public class MediaResourceGenerator implements ResourceGenerator {

    private final JDBCResources jdbc;

    @Inject MediaResourceGenerator(JDBCResources jdbc) {
        this.jdbc = jdbc;
    }
    
    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // These are declared before the try so the finally block can close whichever of them were
        // opened before a failure.
        BindableQuery stmt = null;
        ResultSet rs = null;
        InputStream bytes = null;
        try {
            stmt = jdbc.query(metadata, request);
            rs = stmt.executeQuery();
            // Only the first row is read, and any further rows are ignored. A query that returns
            // no rows raises the not-found exception instead of sending an empty body.
            if (!rs.next()) throw new JDBCItemDoesNotExistException();
            ResultSetMetaData rowMetadata = rs.getMetaData();
            ContentType contentType = ContentType.contentType(rs.getString(1));
            String fileName = null;
            // The file-name column is optional: with only two columns, fileName stays null and no
            // Content-Disposition header is written.
            if (rowMetadata.getColumnCount() >= 3)
                fileName = rs.getString(3);
            // Column 2 is converted first, so a Blob or Clob arrives in contentAsStream as an
            // InputStream or Reader.
            Object content = massage(rs, 2);
            bytes = contentAsStream(content);
            // Headers are set before the body is drained, because a servlet response ignores
            // header changes once output has been committed.
            response.setHeader(HttpHeader.CONTENT_TYPE.text(), contentType.mediaType());
            if (!NullOrEmpty.nullOrEmpty(fileName)) {
                ContentDisposition.contentDispositionAttachmentHeader(response, fileName);
            }
            StreamCopy.drain(bytes, response.getOutputStream());
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        } finally {
            // The stream is closed before the result set and statement, since it may still read
            // LOB data from them.
            Closeables.close(bytes, rs, stmt);
        }
    }

    /**
     * A null value gives an empty stream, and an unsupported type raises InternalServerException.
     * If any step throws, the partly built stream is closed before the error is rethrown, so the
     * caller only ever owns a stream that was returned.
     */
    private InputStream contentAsStream(Object content) throws IOException, SQLException {
        InputStream bytes = null;
        try {
            if (content == null) {
                bytes = StreamCopy.emptyStream();
            } else if (content instanceof InputStream) {
                bytes = (InputStream) content;
            } else if (content instanceof Reader) {
                // Character content, such as a CLOB's Reader, is encoded as bytes in the default
                // charset.
                bytes = ReaderStream.stream((Reader) content, Text.defaultCharset());
            } else if (content instanceof String) {
                bytes = StreamCopy.toInputStream((String) content);
            } else if (content instanceof SQLXML) {
                SQLXML xml = (SQLXML) content;
                bytes = xml.getBinaryStream();
                // Closing the returned stream also frees the SQLXML value, so service's single
                // close covers both.
                bytes = Closeables.alsoClose(bytes, xml);
            } else {
                throw new InternalServerException();
            }
        } catch (RuntimeException | IOException | SQLException e) {
            Closeables.close(bytes);
            throw e;
        }
        return bytes;
    }

    /**
     * Reads the column as an object. A Blob becomes its binary stream and a Clob its character
     * stream. A Datum that can be converted to String becomes its string value. Any other value is
     * returned unchanged, and contentAsStream then accepts or rejects it.
     */
    private Object massage(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (Blob.class.isInstance(value)) {
            value = ((Blob) value).getBinaryStream();
        } else if (Clob.class.isInstance(value)) {
            value = ((Clob) value).getCharacterStream();
        } else if (value instanceof Datum) {
            Datum datum = (Datum) value;
            if (datum.isConvertibleTo(String.class)) {
                value = datum.stringValue();
            }
        }
        return value;
    }
    
}
