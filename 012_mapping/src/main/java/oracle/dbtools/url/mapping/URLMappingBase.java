/*
 * Supplies shared behaviour for URL mappings tied to one RequestMapper. doFilter derives a child
 * service scope from the request's current one and registers the mapper and this mapping in it,
 * then lets a subclass add more through addServices. It attaches the scope to the request, lets
 * the subclass rewrite the request through modify, and hands it to the mapper's doFilter. The
 * scope is closed afterwards whether or not the chain throws. Equality and hashing depend on the
 * mapper alone and ordering on URLMapping.COMPARATOR; by default a mapping is never stale, and
 * refresh and resolve return it unchanged.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;

public abstract class URLMappingBase implements URLMapping {
    /**
     * Subclass builders read the mapper set by mapper(RequestMapper) through the protected getter.
     */
    public static abstract class BuilderBase implements URLMapping.Builder {
        @Override
        public URLMapping.Builder mapper(RequestMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        protected RequestMapper mapper() {
            return mapper;
        }

        private RequestMapper mapper;
    }

    protected URLMappingBase(RequestMapper mapper) {
        // A null mapper fails here with NullPointerException.
        Objects.requireNonNull(mapper);
        this.mapper = mapper;
    }

    @Override
    public final int compareTo(URLMapping o) {
        // Final so every subclass is ordered by the same shared comparator.
        int diff = URLMapping.COMPARATOR.compare(this, o);
        return diff;
    }

    @Override
    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {


        Services existing = SERVLET_REQUESTS.services(request);
        // The request's existing scope is not altered; a modified copy is built instead.
        Services.Builder services = existing.modify();

        try {
            services.set(RequestMapper.class, mapper, DependencyConstraints.NO_CONSTRAINTS);
            services.set(URLMapping.class, this, DependencyConstraints.NO_CONSTRAINTS);
            // Runs after the mapper and mapping are registered, so subclasses add to a builder
            // that already holds both.
            addServices(request, services);

            Services urlMappedScope = services.build("URL Mapped Scope");
            try {
                // The request passed on carries the new scope, so later code resolves services
                // from it.
                HttpServletRequest withUrlMappedScope = SERVLET_REQUESTS.services(request, urlMappedScope);

                // Use mapped scope for everything else
                ServletRequest modified = modify(withUrlMappedScope);
                try {
                    mapper.doFilter(modified, response, chain);
                } catch (ServletResponseException e) {
                    // Lets a subclass replace the exception; the default returns it unchanged.
                    throw onServletResponseException(modified, e);
                }

            } finally {
                // Closed whether the chain returns normally or throws.
                Closeables.close(urlMappedScope);
            }
        } catch (TargetNotAvailableException e) {
            throw e;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than getClass, so mappings of different subclasses with equal
        // mappers are equal.
        if (!(obj instanceof URLMappingBase))
            return false;
        URLMappingBase other = (URLMappingBase) obj;
        if (mapper == null) {
            if (other.mapper != null)
                return false;
        } else if (!mapper.equals(other.mapper))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mapper == null) ? 0 : mapper.hashCode());
        return result;
    }

    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public final RequestMapper mapper() {
        return mapper;
    }

    @Override
    public abstract Builder modify();

    @Override
    public URLMapping refresh() {
        return this;
    }

    @Override
    public URLMapping resolve(ServletRequest request) throws TargetNotAvailableException {
        return this;
    }

    @Override
    public String toString() {
        return "URLMapping [mapper=" + mapper + "]";
    }

    protected void addServices(ServletRequest request, Services.Builder services) {
    }

    protected ServletRequest modify(ServletRequest request) {
        return request;
    }

    protected ServletResponseException onServletResponseException(ServletRequest request, ServletResponseException e) {
        return e;
    }

    protected Services services(ServletRequest request) {
        return SERVLET_REQUESTS.services(request);
    }

    private final RequestMapper mapper;

    private static final ServletRequests SERVLET_REQUESTS = new ServletRequests(HttpRequests.getInstance());
}
