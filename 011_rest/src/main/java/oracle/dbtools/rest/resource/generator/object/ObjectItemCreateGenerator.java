/*
 * Creates one item in a tabular database object. ObjectStatements turns the tabular metadata into
 * an insert call, which runs with values bound from the request. The call is committed on the
 * injected connection, and its out parameters are encoded as the new item's identifier. The
 * response gets status 201 and an internal forward header with the resolved location. Any metadata
 * that is not tabular is rejected.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

@Provides
@Named("object/action;type=create")
public class ObjectItemCreateGenerator implements ResourceGenerator {

    /**
     * This connection is used only to commit once the insert has run.
     */
    private final Connection conn;
    private final ResourceIdentifiers ids;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;

    @Inject ObjectItemCreateGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts, ResourceIdentifiers ids) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.ids = ids;
    }

    @Override public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request,
                HttpServletResponse response) throws ServletException, IOException {
        if (metadata instanceof JDBCTabularGeneratorMetadata) {
            JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
            // metadata is replaced by the insert's metadata, so jdbc.call and outboundParameters
            // both work on the insert rather than on the original description.
            metadata = stmts.insertItem(objectMetadata);
            try {
                // try-with-resources closes the call even when execution or commit throws.
                try (BindableCall call = jdbc.call(metadata, request)) {
                    BindableCallResults results = call.execute();
                    JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(metadata, results);
                    // The commit happens only after the call runs and its out parameters are read,
                    // so a failure in either step leaves nothing committed.
                    conn.commit();
                    // The out-parameter values, such as a generated key, are joined into the
                    // identifier in the iteration order of the parameters map.
                    String location = ids.encode(outbound.parameters().values());
                    UriRequest uri = UriRequest.uriRequest(request);
                    InternalHeaders.FORWARD.set(response, uri.resolveLocation(location));
                    response.setStatus(HttpServletResponse.SC_CREATED);
                }
            } catch (SQLIntegrityConstraintViolationException e) {
                throw IntegrityConstraintViolations.handle(e);
            } catch (SQLException e) {
                throw ResourceGeneratorErrors.getInstance().handle(e);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
}
