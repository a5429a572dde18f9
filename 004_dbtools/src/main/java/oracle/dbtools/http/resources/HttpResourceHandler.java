/*
 * Contract for serving a request for a static resource, which also supplies a per-request
 * authorization constraint through HasDynamicAuthorization.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

public interface HttpResourceHandler extends HasDynamicAuthorization {
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
