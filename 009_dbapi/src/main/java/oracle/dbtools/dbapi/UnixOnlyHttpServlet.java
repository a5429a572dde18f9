package oracle.dbtools.dbapi;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * Base of the servlets that run host programs or read the Oracle installation layout, which are
 * only supported on Unix like hosts; on other hosts their resources do not exist (404).
 */
public abstract class UnixOnlyHttpServlet extends HttpServlet
{
    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        // Checked before dispatch, so every HTTP method, HEAD and OPTIONS included, gets 404 on
        // other hosts.
        if (!isUnix())
        {
            throw new NotFoundException();
        }
        super.service(request, response);
    }

    /**
     * Tells whether this host is Unix like (it uses {@code /} to separate path names).
     */
    protected static boolean isUnix()
    {
        // True on Linux and macOS. Windows uses '\\'.
        return File.separatorChar == '/';
    }

    private static final long serialVersionUID = -3383203981569587101L;
}
