package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RolesResolver;

/**
 * Asks the container whether the user of a request holds a role.
 */
class HttpServletRequestRolesResolver implements RolesResolver
{
    HttpServletRequestRolesResolver(HttpServletRequest request)
    {
        this.request = request;
    }

    @Override
    public boolean isUserInRole(String role)
    {
        // Any runtime failure from the container is turned into a denial rather than passed to the
        // caller.
        try
        {
            return request.isUserInRole(role);
        }
        catch (RuntimeException e)
        {
            // A request whose container state is gone cannot confirm any role.
            return false;
        }
    }

    @Override
    public String toString()
    {
        // Shows null as the user when no one has logged in.
        return "HttpServletRequestRolesResolver [user=" + request.getRemoteUser() + "]";
    }

    private final HttpServletRequest request;
}
