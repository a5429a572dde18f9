package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

/**
 * A servlet that scores the requests it can serve, so the dispatcher can choose it.
 */
public interface DispatchableServlet extends Servlet, Dispatchable<ServletRequest>
{
    /**
     * Serves a request this servlet was chosen for, with the score it was chosen by.
     */
    void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
