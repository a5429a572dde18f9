/*
 * Builds HttpResourceHandlerImpl instances for a Resources tree, sharing the provider's injected
 * streams, content types, privilege constraints and compression filter across every handler.
 * serve(resources) returns a fresh builder that collects a base path and an optional filter before
 * build(). serve(resources, basePath) is the shortcut that uses no filter. The builder normalizes
 * the base path into the form the handler's substring and URI resolution expect.
 */
package oracle.dbtools.http.resources;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

@Provides
public class HttpResourcesProvider implements HttpResources {

    @Inject
    public HttpResourcesProvider(IOStreams streams, ContentTypes contentTypes, PrivilegeConstraints privileges, CompressionFilter compression) {
        this.streams = streams;
        this.contentTypes = contentTypes;
        this.privileges = privileges;
        this.compression = compression;
    }

    @Override
    public Builder serve(Resources resources) {
        return new HttpResourcesBuilder(resources);
    }

    /**
     * This is an inner class so that build() can pass along the provider's injected fields. Each
     * serve() call gets its own builder.
     */
    private class HttpResourcesBuilder implements Builder {

        public HttpResourcesBuilder(Resources resources) {
            this.resources = resources;
        }

        @Override
        public Builder basePath(String basePath) {
            // basePath stays null until this method is called, and build() passes it on unchanged.
            this.basePath = normalize(basePath);
            return this;
        }

        @Override
        public HttpResourceHandler build() {
            return new HttpResourceHandlerImpl(resources, basePath, filter, contentTypes, streams, privileges, compression);
        }

        @Override
        public Builder filter(HttpResourceFilter filter) {
            // A null filter is replaced with the pass-through filter, so the handler can call
            // apply() without a null check.
            if (filter == null) {
                this.filter = NOP_FILTER;
            } else {
                this.filter = filter;
            }
            return this;
        }

        /**
         * Produces no leading slash and exactly one trailing slash: "/" becomes "", "/foo" becomes
         * "foo/", and "//a/b/" becomes "a/b/". An input of "" or "///" strips down to nothing and
         * then becomes "/".
         */
        private String normalize(String basePath) {
            // / means no basePath at all
            if ("/".equals(basePath)) {
                return "";
            }

            StringBuilder normalized = new StringBuilder(basePath.length() + 2);

            // Strip leading slashes
            int start;
            for (start = 0; start < basePath.length(); ++start) {
                if (basePath.charAt(start) != '/') {
                    break;
                }
            }
            normalized.append(basePath, start, basePath.length());
            if (normalized.length() == 0 || normalized.charAt(normalized.length()-1) != '/') {
                // Add trailing slash if missing, accounts for /foo -> foo/
                normalized.append('/');
            }
            return normalized.toString();
        }

        private HttpResourceFilter filter = NOP_FILTER;
        private final Resources resources;
        private String basePath;

    }

    /**
     * Returns the resource unchanged. Being stateless, a single shared instance serves every
     * builder.
     */
    private static final class NOPResourceFilter implements HttpResourceFilter {
        @Override
        public Resource apply(HttpServletRequest request, Resource resource) {
            return resource;
        }
    }

    @Override
    public HttpResourceHandler serve(Resources resources, String basePath) {
        return serve(resources).basePath(basePath).build();
    }

    private final ContentTypes contentTypes;
    private final CompressionFilter compression;
    private final PrivilegeConstraints privileges;
    private final IOStreams streams;

    private static final HttpResourceFilter NOP_FILTER = new NOPResourceFilter();

}
