package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;

public interface SwaggerModelGenerator {

    /**
     * The path always starts with "/" when called from SwaggerCatalogItemsServlet.
     */
    void handleSwaggerMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException;

    /**
     * Maps a resource URI to its OpenAPI form.
     */
    TransformedURIEntity transformToOpenAPIUri(String uri);

    /**
     * Write JSON to Servlet Stream
     * @param response servlet response
     * @param module module details
     * @throws IOException if a problem with servlet
     */
    void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module) throws JSONIOException, IOException;

}
