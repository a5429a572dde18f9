/*
 * Serves GET requests for any path below /open-api-catalog/ by handing the rest of the URL to the
 * injected SwaggerModelGenerator, which writes the whole response. The dispatch template captures
 * that remainder as the wildcard parameter path. doGet turns it into a slash-prefixed path and
 * passes it on with the request and response. Only the path matcher and the generator are kept in
 * fields.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Retrieve Swagger Documentation
 */
@Provides
@Dispatches(@PathTemplate("/open-api-catalog/:path*"))
public class SwaggerCatalogItemsServlet extends HttpServlet {

    private final PathTemplates paths;
    private final SwaggerModelGenerator swaggerGenerator;

    @Inject
    public SwaggerCatalogItemsServlet(
            @Named("ords") Connection conn,
            JDBCStatements jdbc,
            Statements stmts,
            ResourceModulePatterns routes,
            PathTemplates paths,
            JDBCCollectionResources resources,
            JSONStreams json,
            SwaggerModelGenerator swaggerGenerator) {

        this.paths = paths;
        this.swaggerGenerator = swaggerGenerator;
    }


    /**
     * Reads the path parameter from the template that matched this request and puts a slash in
     * front of it, so hr/emp after /open-api-catalog/ reaches the generator as /hr/emp.
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        final Map<String, String> params = paths.matchedTemplate(request).parameters();
        String path = "/" + params.get("path");
        swaggerGenerator.handleSwaggerMetadata(request, response, path);
    }


    private static final long serialVersionUID = 653007079592405407L;
}
