/*
 * Wraps a container request so parameter lookup ignores case and a form POST body can be read
 * again. The constructor detects a POST with the FORM_DATA content type and takes query parameters
 * from the URI. It takes form parameters from the container's parameter map with the query values
 * removed. For a form POST it renders those form parameters into a cached byte body, then merges
 * both sets into one case-insensitive multimap. While that cache exists, content length, encoding,
 * content type, input stream and reader all describe the cached body; otherwise the wrapped
 * request answers them.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

public class NormalizedHttpServletRequest
extends HttpServletRequestWrapper
implements RequestParameters
{
    
    public NormalizedHttpServletRequest(HttpServletRequest request) {
        super(request);
        boolean isFormPost = isFormPost(request);
        MultiMap<String,String> queryParams = queryParameters(request);
        MultiMap<String,String> formParams = formParameters(request);
        byte[] cached = null;
        // cached is non-null only for form POSTs, and every body override below uses that as its
        // switch. A form POST with no form parameters gets an empty rendered body, not a null one.
        if (isFormPost) {
            cached = render(formParams);
        }
        this.cached = cached;
        ImmutableMultiMap.Builder<String,String> parameters = Immutables.multiMaps().builder();
        parameters.add(queryParams);
        parameters.add(formParams);
        // The multimap ignores case, so getParameter("ID") also finds a parameter sent as "id".
        this.parameters = Immutables.multiMaps().caseInsensitive(parameters.build());
    }

    private boolean isFormPost(HttpServletRequest request) {
        String method = request.getMethod();
        String contentType = request.getContentType();
        ContentType mediaType = contentType == null ? null : ContentType.contentType(contentType);
        boolean isFormPost = "POST".equalsIgnoreCase(method) && mediaType != null
                && mediaType.matches(new ContentType[]{ContentTypes.FORM_DATA});
        return isFormPost;
    }
    
    /**
     * The container's parameter map mixes query and body values, so body values are isolated per
     * name. A name with no query values keeps all its values. A name whose value count equals its
     * query count is taken as query-only and skipped. Otherwise one occurrence of each query value
     * is removed.
     */
    private MultiMap<String,String> formParameters(HttpServletRequest request) {
        boolean isFormPost = isFormPost(request);
        if(isFormPost) {
            MultiMap<String,String> queryParams = queryParameters(request);
            ImmutableMultiMap.Builder<String,String> parameters = Immutables.multiMaps().builder();
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                String name = entry.getKey();
                String[] values = entry.getValue();
                Collection<String> queryValues = queryParams.values(name);
                if (NullOrEmpty.nullOrEmpty(queryValues)) {
                    for (int i = 0; i < values.length; i++) {
                        String value = values[i];
                        parameters.add(name, value);
                    }
                } else {
                    if(values.length == queryValues.size()) {
                        continue;
                    }
                    List<String>formValues = new ArrayList<>();
                    Iterables.add(formValues, Iterables.iterable(values));
                    for(String queryValue: queryValues) {
                        // Removing by index drops a single occurrence, so duplicates survive. For
                        // example, query a=1 with map a=[1,1] leaves form a=[1], and query a=1
                        // with map a=[1,2] leaves a=[2].
                        int index = formValues.indexOf(queryValue);
                        if(index !=-1) {
                            formValues.remove(index);
                        }
                    }
                    for(String value : formValues) {
                        parameters.add(name, value);
                    }
                }
            }
            return parameters.build();
        }else {
            return Immutables.multiMaps().empty();
        }
    }

    /**
     * Encodes each name and value with URLEncoding and joins the pairs as name=value separated by
     * '&', with no trailing '&'. For example, a=1 and b=2 become "a=1&b=2".
     */
    private byte[] render(MultiMap<String, String> params) {
        StringBuilder b = new StringBuilder();
        Iterator<Map.Entry<String,String>> entryIterator = params.entries().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String,String> entry = entryIterator.next();
            String name = entry.getKey();
            String value = entry.getValue();
            String key = URLEncoding.encode(name);
            String val = URLEncoding.encode(value);
            b.append(key);
            b.append('=');
            b.append(val);
            boolean hasNext = entryIterator.hasNext();
            if (hasNext) {
                b.append('&');
            }
        }
        return Text.getBytes(b.toString());
    }
    
    private MultiMap<String,String> queryParameters(HttpServletRequest request) {
        return UriRequest.uriRequest(request).getQueryParameters();
    }

    
    
    
    @Override
    public String getCharacterEncoding() {
        // A cached body reports the default encoding only if the container reported an encoding at
        // all; a null encoding stays null. The default matches the charset getReader uses to
        // decode the cached bytes.
        String existing = super.getCharacterEncoding();
        if (cached == null || existing == null) {
            return existing;
        }
        return Text.defaultEncoding();
    }

    @Override
    public int getContentLength() {
        if (cached != null) {
            return cached.length;
        }
        return super.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        if (cached != null) {
            return cached.length;
        }
        return super.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        // When cached is non-null the request is a form POST, so existing is not null here. Only a
        // type that already has a charset parameter goes through addParameter with the default
        // encoding; a type without one is returned unchanged.
        String existing = super.getContentType();
        if (cached != null) {
            ContentType contentType = ContentType.contentType(existing);
            if (contentType.containsParameter("charset")) {
                contentType = contentType.addParameter("charset", Text.defaultEncoding());
                return contentType.toString();
            }
        }
        return existing;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The stream is created on the first call and reused afterwards, so repeated calls share
        // one read position. getReader keeps its own separate reader over the same bytes.
        if (cached != null) {
            if (stream == null) {
                stream = ServletInStream.servletStream(new ByteArrayInputStream(cached));
            }
            return stream;
        }
        return super.getInputStream();
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Keys keep the case stored in the multimap, and each value array comes from
     * getParameterValues.
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String key : parameters.keySet()) {
            map.put(key, getParameterValues(key));
        }
        return map;
    }
    
    public Enumeration<String> getParameterNames() {
        return Iterators.enumeration(parameters.keySet().iterator());
    }

    public String[] getParameterValues(String name) {
        ImmutableCollection<String> values = parameters.values(name);
        if (values == null) {
            return null;
        }
        int size = values.size();
        String[] array = new String[size];
        return values.toArray(array);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (cached != null) {
            if (reader == null) {
                // Decodes the cached bytes with Text.defaultCharset(), the same charset that
                // getCharacterEncoding reports.
                reader = new BufferedReader(new StringReader(new String(cached, Text.defaultCharset())));
            }
            return reader;
        }
        return super.getReader();
    }

    @Override
    public ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    /**
     * Prints attributes, the request line, Host, every value of each header from the wrapped
     * request, and the principal. The body is not included.
     */
    @Override
    public String toString() {
        URI uri = UriRequest.uriRequest(this).getURI();
        StringBuilder b = new StringBuilder();
        Enumeration<String> attrs = getAttributeNames();
        if (attrs.hasMoreElements()) {
            b.append("--Attributes--\n");
            while (attrs.hasMoreElements()) {
                String key = attrs.nextElement();
                Object value = getAttribute(key);
                b.append(key);
                b.append(" = ");
                b.append(value);
                b.append("\n");
            }
            b.append("--Attributes--\n");
        }
        b.append(getMethod());
        b.append(' ');
        b.append(uri.getRawPath());
        String queryString = uri.getQuery();
        if (queryString != null) {
            b.append('?');
            b.append(queryString);
        }
        b.append(' ');
        b.append(getProtocol());
        b.append('\n');
        b.append("Host: ");
        b.append(uri.getHost());
        b.append('\n');
        
        for (Enumeration<String> headerNames = getHeaderNames(); headerNames.hasMoreElements();) {
            String name = headerNames.nextElement();
            for (Enumeration<String> values = getHeaders(name); values.hasMoreElements();) {
                String value = values.nextElement();
                b.append(name);
                b.append(": "); 
                b.append(value);
                b.append("\n");
            }
        }
        b.append('\n');
        if (getUserPrincipal() != null) {
            b.append("Principal: ");
            b.append(getUserPrincipal());
            b.append('\n');
        }
        b.append('\n');
        return b.toString();
    }
   
    /**
     * Created lazily by getReader and reused on later calls; used only when cached is non-null.
     */
    private BufferedReader reader = null;
    private ServletInputStream stream = null;
    /**
     * Re-rendered form body for form POSTs, or null when the wrapped request's body is used.
     */
    private final byte[] cached;
    private final ImmutableMultiMap<String, String> parameters; 

    
    
}
