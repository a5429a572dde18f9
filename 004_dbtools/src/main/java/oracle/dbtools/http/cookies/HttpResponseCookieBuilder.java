/*
 * Collects cookie fields through chained setters that each return this builder, and passes them to
 * HttpResponseCookieImpl on build. forRequest works out a path from the request's context path and
 * then calls path, so a later path call replaces it.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

class HttpResponseCookieBuilder implements HttpResponseCookie.Builder {
    
    private String domain;
    /**
     * Stays at -1 unless maxAge is called, and build passes it through unchanged.
     */
    private long maxAge = -1;
    private String name;
    private String path;
    private String value;

    @Override
    public HttpResponseCookie build() {
        return new HttpResponseCookieImpl(name, value, maxAge, domain, path);
    }

    @Override
    public HttpResponseCookie.Builder domain(String domain) {
        this.domain = domain;
        return this;
    }

    @Override
    public HttpResponseCookie.Builder forRequest(HttpServletRequest request) {
        
        UriRequest uri = UriRequest.uriRequest(request);
        StringBuilder path = new StringBuilder();
        path.append(uri.getContextPath());
        // Adds a trailing slash so the slash count and the cut at the second slash below both
        // work, and turns an empty context path into "/".
        if (path.length() == 0 || '/' != path.charAt(path.length() - 1)) {
            path.append('/');
        }
        
        int occurrences = 0;
        for (char c : path.toString().toCharArray()) {
            if (c == '/') {
                occurrences++;
            }
        }
        
        String strippedPath;
        
        // Keep only the first path segment of the context path.
        if (occurrences > 2) {
            strippedPath = path.toString().substring(0, path.toString().indexOf("/", 1) + 1);
        } else {
            strippedPath = path.toString();
        }
                
        uri.getURI().getHost();
        
        return path(strippedPath);
    }

    @Override
    public HttpResponseCookie.Builder maxAge(long maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    @Override
    public HttpResponseCookie.Builder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public HttpResponseCookie.Builder path(String path) {
        this.path = path;
        return this;
    }

    @Override
    public HttpResponseCookie.Builder value(String value) {
        this.value = value;
        return this;
    }
}
