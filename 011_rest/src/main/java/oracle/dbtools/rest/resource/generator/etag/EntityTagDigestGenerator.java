package oracle.dbtools.rest.resource.generator.etag;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Registered as etag/digest: computes the entity tag of a resource whose template gives an entity
 * tag query. The query (the handler's source, bound like the handler's own) is run and every value
 * of every row is digested; the tag is set as the {@code ETag} header of the response, which gets
 * no body.
 */
@Provides
@Named("etag/digest")
public class EntityTagDigestGenerator implements ResourceGenerator
{
    @Inject
    EntityTagDigestGenerator(JDBCResources jdbc, EntityTags etags)
    {
        this.jdbc = jdbc;
        this.etags = etags;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // the tag covers everything the query gives, whatever page of the resource is asked for
        ResourceGeneratorMetadata query = metadata.modify().pagination(PaginationMetadata.NOT_PAGINATED).build();
        BindableQuery stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = jdbc.query(query, request);
            rs = stmt.executeQuery();
            Digests.Builder digest = Digests.builder();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                for (int column = 1; column <= columns; column++)
                {
                    digest(digest, rs.getObject(column));
                    digest.digest(COLUMN_SEPARATOR);
                }
                digest.digest(ROW_SEPARATOR);
            }
            String tag = etags.builder().digest(false).append(Base64.byteArrayToBase64(digest.build())).build()
                .toString();
            response.setHeader(HttpHeader.ETAG.text(), tag);
        }
        catch (SQLException e)
        {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
        finally
        {
            Closeables.close(rs, stmt);
        }
    }

    private static void digest(Digests.Builder digest, Object value) throws SQLException, IOException
    {
        if (value == null)
        {
            digest.digest(NULL);
        }
        else if (value instanceof Clob)
        {
            try (Reader reader = ((Clob) value).getCharacterStream())
            {
                digest.digest(StreamCopy.string(reader));
            }
        }
        else if (value instanceof Blob)
        {
            try (InputStream in = ((Blob) value).getBinaryStream())
            {
                digest.digest(in.readAllBytes());
            }
        }
        else if (value instanceof byte[])
        {
            digest.digest((byte[]) value);
        }
        else
        {
            digest.digest(value.toString());
        }
    }

    private static final String COLUMN_SEPARATOR = "\u001f";
    private static final String NULL = "\u0000";
    private static final String ROW_SEPARATOR = "\u001e";

    private final EntityTags etags;
    private final JDBCResources jdbc;
}
