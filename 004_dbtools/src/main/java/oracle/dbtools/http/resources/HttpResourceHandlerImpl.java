/*
 * Serves static files from a Resources tree mounted under basePath below the context path. Both
 * getConstraint() and service() turn the request URI into a path relative to that base and look it
 * up in ContentRules. getConstraint() returns the matching privilege constraint. service() rejects
 * hidden and ignored paths, maps the path to a file, and answers with either a redirect or the
 * content, sending the content through the filter, the content-type lookup and the compression
 * writer in that order. path(), checkTrailingSlash() and stripSuffix() handle extension-less URLs,
 * index pages and directory redirects.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

class HttpResourceHandlerImpl implements HttpResourceHandler {

    HttpResourceHandlerImpl(Resources resources, String basePath, HttpResourceFilter filter, ContentTypes contentTypes, IOStreams streams, PrivilegeConstraints privileges, CompressionFilter compression) {
        this.rules = new ContentRules(resources);

        this.resources = resources;
        this.basePath = basePath;

        this.filter = filter;

        this.contentTypes = contentTypes;
        this.streams = streams;

        this.privileges = privileges;

        this.compression = compression;
    }

    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        UriRequest uri = UriRequest.uriRequest(request);
        URI baseUri = URIs.resolve(uri.getContextPathURI(), basePath);

        // Requests outside the base get no constraint here. For requests inside the base, only a
        // matching rule with a privilege produces one.
        if (URIs.within(baseUri, uri.getURI())) {
            String relativePath = URIs.relativeTo(baseUri, uri.getURI());
            ContentRule rule = rules.match(relativePath);

            if (rule != null && rule.privilege() != null) {
                return privileges.constraint(rule.privilege());
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        UriRequest uri = UriRequest.uriRequest(request);
        URI baseUri = URIs.resolve(uri.getContextPathURI(), basePath);

        if (URIs.within(baseUri, uri.getURI())) {
            String relativePath = URIs.relativeTo(baseUri, uri.getURI());
            ContentRule rule = rules.match(relativePath);

            // Checked before the ignore rule. Any segment starting with "." is hidden, which also
            // keeps the ".rules" file itself from being served.
            if (hidden(relativePath)) {
                throw new HiddenResourceNotAvailableException(relativePath);
            }

            if (rule != null && rule.ignore()) {
                throw new IgnoredResourceException(rule, relativePath);
            }

            // The resource set is chosen per request locale, so the lookup below can find a
            // localized variant.
            Localization l8n = Localization.choose(request);
            Resources resources = l8n.resources(this.resources);

            String path = path(request);
            Resource resource = resources.get(path);
            if (resource == null) {
                // checkTrailingSlash always throws, either a redirect or a not-found. It returns
                // an exception type only so that this line can be written as a throw.
                throw checkTrailingSlash(path, resources);
            }

            // Filter the resource, possible rewriting etc
            resource = filter.apply(request, resource);

            // Determine the content type of the resource
            ContentType contentType = contentTypes.contentTypeForPath(resource.path());
            // The header is set before compression writes the body, while the response is still
            // uncommitted.
            response.setHeader(HttpHeader.CONTENT_TYPE.text(), contentType.mediaType());

            //now, filter the response with gzip compression
            InputStream content = null;
            content = resource.inputStream();
            // TRUE makes the writer flush an uncompressed response after copying.
            compression.writeContent(request, response, content, contentType, Boolean.TRUE);

        } else {
            // We should never get requests not pointed at basePath
            throw new IllegalStateException(uri.getPathInfo());
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HttpResourceHandlerImpl [basePath=");
        builder.append(basePath);
        builder.append(", rules=");
        builder.append(rules);
        builder.append(", resources=");
        builder.append(resources);
        builder.append("]");
        return builder.toString();
    }

    /**
     * True when the segment after the last slash has no period. For example, "/guide" gives true
     * and "/app.js" gives false. A path with no slash, or one of length 1 or less, gives false.
     */
    private boolean checkSuffix(String path) {
        int lastSlash = path.lastIndexOf(PATH_SEP);
        if (lastSlash >= 0 && path.length() > 1) {
            String name = path.substring(lastSlash + 1);
            int lastPeriod = name.lastIndexOf('.');

            return (lastPeriod == -1);
                    
        }
        return false;

    }

    private ServletResponseException checkTrailingSlash(String path, Resources resources) {

        // For example, a missing "/guide.html" leads to a lookup of "/guide/". The period is
        // searched for in the whole path, not just the last segment.
        String withTrailingSlash = stripSuffix(path) + PATH_SEP;
        Resource exists = resources.get(withTrailingSlash);
        if (exists == null) {
            throw new ResourceNotFoundException(path);
        }

        String name = name(stripSuffix(path));
        // The redirect is relative ("./guide/"), so it resolves against the current URL's
        // directory.
        String relative = "./" + name + PATH_SEP;
        throw new MovedPermanentlyException(relative);
    }

    private boolean hidden(String path) {
        // The leading empty segment from a path such as "/a/.b" does not start with ".", so only
        // real dot-segments count.
        String[] segments = path.split(PATH_SEP);
        for (String segment : segments) {
            if (segment.startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the last slash, or the whole path when there is none. A trailing
     * slash yields "".
     */
    private String name(String path) {
        String name = null;

        int lastSlash = path.lastIndexOf(PATH_SEP);
        if (lastSlash == -1) {
            name = path;
        } else if (lastSlash == path.length()) {
            name = "";
        } else {
            name = path.substring(lastSlash + 1);
        }
        return name;
    }

    private String path(HttpServletRequest request) {
        UriRequest uriRequest = UriRequest.uriRequest(request);

        // Path of the request relative to the base path
        String path = request.getPathInfo().substring(basePath.length());
        boolean hasTrailingSlash = path.endsWith(PATH_SEP);
        boolean hasNoSuffix = checkSuffix(path);
        boolean hasHtmlSuffix = path.endsWith(_HTML_SUFFIX);

        //
        // redirect index and index.html requests to the base URI
        //
        boolean hasIndexSuffix = path.endsWith(PATH_SEP + INDEX)
                || path.equals(INDEX)
                || path.endsWith(PATH_SEP + INDEX_HTML)
                || path.equals(INDEX_HTML);

        // The order of these checks matters. "/" maps to "/index.html" first, "/index" and
        // "/index.html" redirect to the base URI instead of being served under two URLs, "/guide"
        // maps to "/guide.html", "/guide.html" redirects to the extension-less "guide", and a file
        // with any other extension is used as it is.
        if (hasTrailingSlash) {
            return path + INDEX_HTML;
        } else if (hasIndexSuffix) {
            URI parent = uriRequest.getBaseURI();
            throw new MovedPermanentlyException(parent.toASCIIString());
        } else if (hasNoSuffix) {
            return path + _HTML_SUFFIX;
        } else if (hasHtmlSuffix) {
            String name = stripSuffix(name(path));
            URI parent = uriRequest.getBaseURI();
            URI resolved = URIs.resolve(parent, name);
            throw new MovedPermanentlyException(resolved.toASCIIString());
        } else {
            return path;
        }
    }

    /**
     * Cuts at the last period anywhere in the path. For example, "/v1.2/readme" becomes "/v1".
     */
    private String stripSuffix(String path) {
        String noSuffix = "";
        int lastPeriod = path.lastIndexOf('.');
        if (lastPeriod == -1) {
            noSuffix = path;
        } else {
            noSuffix = path.substring(0, lastPeriod);
        }
        return noSuffix;
    }

    private final String basePath;
    private final transient ContentTypes contentTypes;
    private final HttpResourceFilter filter;
    private final PrivilegeConstraints privileges;
    private final Resources resources;
    private final ContentRules rules;
    private final CompressionFilter compression;
    private final transient IOStreams streams;

    private static final String _HTML_SUFFIX = ".html";
    private static final String INDEX = "index";
    private static final String INDEX_HTML = "index.html";
    private static final String PATH_SEP = "/";

}
