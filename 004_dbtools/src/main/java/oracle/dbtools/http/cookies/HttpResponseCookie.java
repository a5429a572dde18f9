/*
 * Describes a cookie to be written to a response, with its domain, path and maximum age, plus a
 * builder that sets these fields one at a time and can derive the path from an incoming request.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.builder.CanBuild;

/**
 * A HTTP response cookie includes options for dealing with specific domains etc.
 */
public interface HttpResponseCookie extends HttpCookie {
    
    public String domain();
    public String path();
    public long maxAge();
    
    public void add(HttpServletResponse response);
    
    public interface Builder extends CanBuild<HttpResponseCookie> {        
        public Builder forRequest(HttpServletRequest request);

        public Builder maxAge(long maxAge);
        public Builder domain(String domain);
        public Builder path(String path);
        public Builder value(String value);
        public Builder name(String name);
    }
}
