/*
 * A servlet whose only effect comes at construction: it logs, at FINE, the RequestMapper and
 * URLMapping it was injected with. It reports that it cannot dispatch any request, and service
 * throws if it is called anyway.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides
public class URLMappingDiagnosticServlet extends HttpServletBase implements DispatchableServlet
{
    private static final long serialVersionUID = -1187366051988742094L;

    @Inject URLMappingDiagnosticServlet(RequestMapper mapper, URLMapping mapping, Log log)
    {
        log.fine("mapped request using: " + mapper + " to: " + mapping);
    }


    @Override
    public DispatchScore canDispatch(ServletRequest request)
    {
        // Always CANNOT_DISPATCH, whatever the request.
        return DispatchScore.CANNOT_DISPATCH;
    }

    public void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException,
            IOException
    {
        throw new IllegalStateException();
    }
}
