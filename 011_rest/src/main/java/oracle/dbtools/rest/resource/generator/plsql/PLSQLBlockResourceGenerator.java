package oracle.dbtools.rest.resource.generator.plsql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Registered as plsql/block: runs a handler's anonymous PL/SQL block, with the request's values
 * bound, in a session the PL/SQL web agent has prepared (CGI environment and page buffer), commits
 * it, and sends the page the block wrote through the web agent: its headers, status and body.
 */
@Provides
@Named("plsql/block")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "PLSQL_LABEL"),
    description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "PLSQL_DESCRIPTION"),
    example = "begin htp.p('Hello'); end;")
public class PLSQLBlockResourceGenerator implements ResourceGenerator
{
    @Inject
    PLSQLBlockResourceGenerator(Connection conn, JDBCResources jdbc, OracleWebAgent owa)
    {
        this.conn = conn;
        this.jdbc = jdbc;
        this.owa = owa;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        try
        {
            // The session is prepared before the block runs. Binds are read from the returned
            // request, not from the original.
            HttpServletRequest initialised = owa.init(request);
            // The call is closed before the commit and before the page is rendered.
            try (BindableCall call = jdbc.call(metadata, initialised))
            {
                call.execute();
            }
            // The commit comes before rendering, so the block's changes are kept even if writing
            // the page fails.
            conn.commit();
            // The page is read from the buffer the block wrote into, so this must follow the call.
            owa.renderResponse(response);
        }
        catch (SQLException e)
        {
            // SQL errors from preparing, calling, committing or rendering are all turned into the
            // error this throws.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    private final Connection conn;
    private final JDBCResources jdbc;
    private final OracleWebAgent owa;
}
