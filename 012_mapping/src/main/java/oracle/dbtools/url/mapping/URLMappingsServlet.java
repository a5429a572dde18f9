/*
 * Serves the URL mapping cache's state as JSON on GET at /_/url/mappings/, a path the Dispatches
 * annotation guards with the built-in Configurations privilege. Each request writes a fresh
 * listing through URLMappingCache.write.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides @Dispatches(@PathTemplate(value = "/_/url/mappings/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.Configurations"))
public class URLMappingsServlet extends HttpServlet
{
    @Inject URLMappingsServlet(URLMappingCache cache, JSONStreams json)
    {
        this.cache = cache;
        this.json = json;        
    }
    
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Set before getWriter so that the writer's character encoding follows the JSON content
        // type.
        resp.setContentType(ContentTypes.JSON.mediaType());
        final JSONWriter json = this.json.jsonWriter(resp.getWriter());
        cache.write(json);
        // Flush pushes any JSON the writer has buffered out to the response.
        json.flush();
    }
    
    
    /*
     * Instance data 
     */
    private final URLMappingCache cache;
    private final JSONStreams json;
    private static final long serialVersionUID = 6921135438387030635L;
}
