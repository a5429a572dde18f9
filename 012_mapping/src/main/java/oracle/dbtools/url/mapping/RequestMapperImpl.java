/*
 * Implements a request mapper that selects requests either by a regular expression over the full
 * request URL or by a set of hosts plus a base-path route pattern. An optional flag further
 * requires the request to pass the PL/SQL gateway check. The nested Builder collects these
 * settings and switches between regex mode and host/path mode as calls are made. build() then
 * picks the matching private constructor, which also records the criteria in use. On a match,
 * modified() moves the matched path prefix into the context path, and doFilter() forwards that
 * rewritten request. compareTo puts host/path mappers first, then regex mappers, then a mapper
 * with no regex, no hosts and the any-route pattern.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;

public class RequestMapperImpl implements RequestMapper {

    /**
     * Each setter returns this so calls chain; a non-null regex field marks regex mode, and host()
     * and regex() switch between the modes.
     */
    public static class Builder implements RequestMapper.Builder {

        public Builder() {
        }

        /**
         * Copies either the host, path and user settings or, for a regex mapper, recompiles the
         * same pattern text, since a built mapper is in only one mode; the PL/SQL flag is carried
         * over in both cases.
         */
        public Builder(RequestMapperImpl existing) {
            if (existing.regex == null) {
                hosts = new LinkedHashSet<>(existing.hosts);
                pathPattern = existing.pathPattern;
                user = existing.user;
            } else {
                regex(existing.regex.pattern());
            }
            if (existing.plsqlGateway) {
                plsqlGateway();
            }
        }

        @Override
        public Builder basePath(String basePath) {
            // Replaces rather than nests under the current pattern; compose() is the nesting
            // variant.
            pathPattern = basePathPattern(basePath);
            return this;
        }

        @Override
        public RequestMapper build() {
            RequestMapperImpl cache;
            // Regex mode wins over any host, path or user values, which the regex constructor
            // discards.
            if (regex == null) {
                cache = new RequestMapperImpl(hosts, pathPattern, user, plsqlGateway);
            } else {
                cache = new RequestMapperImpl(regex, plsqlGateway);
            }
            return cache;
        }

        @Override
        public Builder compose(ServletRequest request, String basePath) {
            // A regex mapper is pinned to the request's server name; because a non-blank host
            // clears the regex, the builder leaves regex mode, and the any-route path that regex()
            // set is then replaced by the base path.
            if (regex != null) {
                String host = request.getServerName();
                host(host);
            }
            pathPattern = compose(pathPattern, basePath);
            return this;
        }

        @Override
        public Builder host(String host) {
            // Blankness is judged on the trimmed value, but the stored host is only lower-cased,
            // not trimmed; a blank host is ignored and leaves the mode unchanged. Lower-casing
            // lets checkHost, which lower-cases the server name, use an exact set lookup.
            String normalized = host.trim().toLowerCase();
            if (!normalized.isEmpty()) {
                hosts.add(host.toLowerCase());
                // Adding a host switches the builder to host/path mode.
                regex = null;
            }
            return this;
        }

        @Override
        public Builder node() {
            // Drops only the host restriction; path, user and regex are kept.
            hosts.clear();
            return this;
        }

        @Override
        public Builder plsqlGateway() {
            plsqlGateway = true;
            return this;
        }

        @Override
        public Builder regex(String regex) {
            // Pattern.compile throws PatternSyntaxException on invalid syntax before any builder
            // state changes.
            this.regex = Pattern.compile(regex);
            // Hosts and path are reset because regex mode matches on the whole URL alone; user is
            // left as is, but the regex constructor ignores it.
            hosts.clear();
            pathPattern = ANY_ROUTE;
            return this;
        }

        @Override
        public Builder removeHost(String host) {
            // Lower-cased to match the form host() stores; removing an absent host has no effect.
            hosts.remove(host.toLowerCase());
            return this;
        }

        @Override
        public Builder user(String user) {
            this.user = user;
            return this;
        }

        private RoutePattern compose(RoutePattern pathPattern, String basePath) {
            if (ANY_ROUTE.equals(pathPattern)) {
                return basePathPattern(basePath);
            }
            String existing = pathPattern.toString();
            String normalized = normalize(basePath);
            if (normalized.isEmpty()) {
                return pathPattern;
            }
            // Relies on the pattern text containing '*', as every pattern from basePathPattern
            // does; without one, indexOf gives -1 and substring throws.
            int glob = existing.indexOf('*');
            String prefix = existing.substring(0, glob);
            String path = normalized.substring(PATH_SEPARATOR.length());
            String resolved = URIs.resolve(URIs.create(prefix), path).toString();
            return basePathPattern(resolved);
        }

        /**
         * Insertion-ordered while building; the built mapper re-sorts the hosts into a TreeSet.
         */
        private Set<String> hosts = new LinkedHashSet<>();

        private RoutePattern pathPattern = ANY_ROUTE;

        private boolean plsqlGateway = false;

        /**
         * Non-null means regex mode.
         */
        private Pattern regex = null;

        private String user = null;
    }

    /**
     * Builds a mapper with no hosts, no user and no gateway flag over a single path pattern.
     */
    protected RequestMapperImpl(RoutePattern pathPattern) {
        this(Collections.emptySet(), pathPattern, null, false);
    }

    private RequestMapperImpl(Pattern regex, boolean plsqlGateway) {
        // Regex mode still keeps empty hosts and the any-route pattern so compareTo, isNode and
        // toString can read them; the criteria are REGEX followed, if the flag is set, by
        // PLSQL_GATEWAY.
        hosts = new TreeSet<>();
        pathPattern = ANY_ROUTE;
        this.regex = regex;
        this.plsqlGateway = plsqlGateway;
        user = null;

        ImmutableSet.Builder<MappingCriterion> mappingCriteria = Immutables.sets().builder().ordering(Ordering.INSERTION);
        mappingCriteria.add(MappingCriterion.REGEX);
        if (plsqlGateway) {
            mappingCriteria.add(MappingCriterion.PLSQL_GATEWAY);
        }
        this.mappingCriteria = mappingCriteria.build();
    }

    private RequestMapperImpl(Set<String> hosts, RoutePattern pathPattern, String user, boolean plsqlGateway) {
        // A null path pattern fails here with NullPointerException.
        Objects.requireNonNull(pathPattern);
        // Hosts are copied into a sorted set, so equality, hashing and toString do not depend on
        // the order in which hosts were added.
        this.hosts = new TreeSet<>(hosts);
        this.pathPattern = pathPattern;
        this.plsqlGateway = plsqlGateway;
        regex = null;
        this.user = user;

        // Insertion ordering keeps the criteria in the fixed order HOST, BASE_PATH, USER,
        // PLSQL_GATEWAY, each added only when that setting is present.
        ImmutableSet.Builder<MappingCriterion> mappingCriteria = Immutables.sets().builder().ordering(Ordering.INSERTION);
        if (!hosts.isEmpty()) {
            mappingCriteria.add(MappingCriterion.HOST);
        }

        if (!ANY_ROUTE.equals(pathPattern)) {
            mappingCriteria.add(MappingCriterion.BASE_PATH);
        }

        if (user != null) {
            mappingCriteria.add(MappingCriterion.USER);
        }

        if (plsqlGateway) {
            mappingCriteria.add(MappingCriterion.PLSQL_GATEWAY);
        }
        this.mappingCriteria = mappingCriteria.build();
    }

    @Override
    public int compareTo(RequestMapper o) {
        int diff = 0;
        // Mappers of any other RequestMapper type compare as equal (0).
        if (o instanceof RequestMapperImpl) {
            RequestMapperImpl other = (RequestMapperImpl) o;
            diff = compareTo(other);
        }
        return diff;
    }

    @Override
    public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain)
        throws ServletException, IOException {
        // The rewritten request carries the extended context path, which is also published on the
        // response as an internal header before the chain runs; the response must be an
        // HttpServletResponse for the cast to succeed.
        HttpServletRequest modified = modified(request);

        HttpServletResponse resp = (HttpServletResponse) response;
        InternalHeaders.CONTEXT_PATH.set(resp, modified.getContextPath());

        chain.doFilter(modified, response);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RequestMapperImpl other = (RequestMapperImpl) obj;
        if (hosts == null) {
            if (other.hosts != null)
                return false;
        } else if (!hosts.equals(other.hosts))
            return false;
        if (pathPattern == null) {
            if (other.pathPattern != null)
                return false;
        } else if (!pathPattern.equals(other.pathPattern))
            return false;
        if (plsqlGateway != other.plsqlGateway)
            return false;
        // Patterns are compared by their source text because Pattern does not define value
        // equality; hashCode hashes the same text so equal mappers hash alike.
        if (regex == null) {
            if (other.regex != null)
                return false;
        } else if (other.regex == null || !regex.pattern().equals(other.regex.pattern()))
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hosts == null) ? 0 : hosts.hashCode());
        result = prime * result + ((pathPattern == null) ? 0 : pathPattern.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (plsqlGateway ? 1231 : 1237);
        result = prime * result + ((regex == null) ? 0 : regex.pattern().hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public Collection<MappingCriterion> mappingCriteria() {
        return mappingCriteria;
    }

    @Override
    public boolean matches(ServletRequest request) {
        boolean matched = false;
        // A request that is not an HttpServletRequest never matches.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            if (regex == null) {
                matched = checkHost(req) && checkBasePath(req);
            } else {
                matched = checkRegex(req);
            }
        }

        // The && short-circuits, so the PL/SQL check, which rewrites the request, runs only for an
        // HTTP request that already matched.
        return matched && checkPLSQlGateway(request);
    }

    @Override
    public HttpServletRequest modified(ServletRequest request) {
        if (null == pathPattern) {
            return (HttpServletRequest) request;
        }

        HttpServletRequest req = (HttpServletRequest) request;

        // Assumes the request matches the path pattern and is an ImmutableHttpServletRequest. The
        // '$glob_prefix' parameter, minus its last character, is appended to the context path:
        // with context '/ords' and prefix '/hr/', the new context path is '/ords/hr'.
        RoutePatternMatch matches = pathPattern.matches(req);
        String prefix = matches.parameters().get("$glob_prefix");
        String newContextPath =  req.getContextPath() + prefix.substring(0, prefix.length() - 1);
        HttpServletRequest modified = ((ImmutableHttpServletRequest)req).modify()
                .contextPath(newContextPath)
                .build();
        return modified;
    }

    @Override
    public Builder modify() {
        // The builder starts from this mapper's settings; this mapper itself is not changed.
        return new Builder(this);
    }

    public boolean plsqlGateway() {
        return plsqlGateway;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (regex == null) {
            if (user != null) {
                b.append(user);
                b.append('@');
            }

            if (!hosts.isEmpty()) {
                Iterator<String> iter = hosts.iterator();
                while (iter.hasNext()) {
                    b.append(iter.next());
                    if (iter.hasNext()) {
                        b.append('|');
                    }
                }
            }
            b.append(pathPattern.toString());
        } else {
            b.append(regex.toString());
        }
        if (plsqlGateway) {
            b.append(":PL/SQL");
        }
        return b.toString();
    }
    
    boolean checkRegex(HttpServletRequest request){
        
        // matches() requires the pattern to cover the entire URL string (scheme, server, port and
        // path, without the query string), not just part of it.
        String requestUrl = request.getRequestURL().toString();
        Matcher match = regex.matcher(requestUrl);
        boolean matched = match.matches();
        return matched;
    }

    private boolean checkBasePath(HttpServletRequest request) {
        RoutePatternMatch match = pathPattern.matches(request);
        // A null match result means the path lies outside the base path.
        return match != null;
    }

    private boolean checkHost(HttpServletRequest request) {
        // check host
        boolean matched = false;
        // An empty host set places no host restriction; otherwise the lower-cased server name must
        // equal a stored host exactly.
        if (hosts.isEmpty()) {
            matched = true;
        } else {
            String host = request.getServerName().toLowerCase();
            matched = hosts.contains(host);
        }
        return matched;
    }

    private boolean checkPLSQlGateway(ServletRequest request) {
        if (plsqlGateway) {
            // Tested on the rewritten request so the PL/SQL check sees the context path that
            // includes the mapped base path.
            ServletRequest modified = modified(request);
            return PLSQLRequests.matches(modified);
        } else {
            return true;
        }
    }

    /**
     * Puts a mapper with hosts before one without. When both have hosts, the sorted hosts are
     * compared pairwise and the first differing pair decides by lower-cased text. If one set is a
     * prefix of the other, the smaller set sorts first: {alpha} before {alpha, beta} gives 1 - 2 =
     * -1.
     */
    private int compareHosts(TreeSet<String> s1, TreeSet<String> s2) {
        if (s1.isEmpty()) {
            if (s2.isEmpty()) {
                return 0;
            } else {
                return 1;
            }
        } else if (s2.isEmpty()) {
            return -1;
        } else {
            int n1 = s1.size();
            int n2 = s2.size();
            int min = Math.min(n1, n2);

            Iterator<String> iter1 = s1.iterator();
            Iterator<String> iter2 = s2.iterator();
            for (int i = 0; i < min; i++) {
                String c1 = iter1.next();
                String c2 = iter2.next();
                if (!c1.equals(c2)) {
                    c1 = c1.toUpperCase();
                    c2 = c2.toUpperCase();
                    if (!c1.equals(c2)) {
                        c1 = c1.toLowerCase();
                        c2 = c2.toLowerCase();
                        if (!c1.equals(c2)) {
                            return c1.compareTo(c2);
                        }
                    }
                }
            }
            return n1 - n2;
        }
    }

    private int comparePathPattern(RoutePattern pathPattern1, RoutePattern pathPattern2) {
        return pathPattern1.compareTo(pathPattern2);
    }

    /**
     * A gateway mapper sorts before a non-gateway one.
     */
    private int comparePLSQLGateway(boolean plsqlGateway1, boolean plsqlGateway2) {
        if (plsqlGateway1) {
            if (plsqlGateway2) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (plsqlGateway2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private int compareRegex(Pattern regex1, Pattern regex2) {
        if (regex1 == null) {
            if (regex2 == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (regex2 == null) {
            return -1;
        } else {
            return regex1.pattern().compareTo(regex2.pattern());
        }
    }

    /**
     * Regex mappers sort after host/path mappers but before a mapper with no regex, no hosts and
     * the any-route pattern, and two regex mappers compare by pattern text. Host/path mappers
     * compare by hosts, then path pattern, then user. The gateway flag breaks any remaining tie.
     */
    private int compareTo(RequestMapperImpl other) {
        int diff = 0;
        if (hasRegex(this)) {
            if (hasRegex(other)) {
                diff = compareRegex(regex, other.regex);
            } else if (isNode(other)) {
                diff = -1;
            } else {
                diff = 1;
            }
        } else if (hasRegex(other)) {
            if (isNode(this)) {
                diff = 1;
            } else {
                diff = -1;
            }
        } else {
            diff = compareHosts(hosts, other.hosts);
            if (diff == 0) {
                diff = comparePathPattern(pathPattern, other.pathPattern);
            }
            if (diff == 0) {
                diff = compareUser(user, other.user);
            }
        }

        if (diff == 0) {
            diff = comparePLSQLGateway(plsqlGateway, other.plsqlGateway);
        }
        return diff;
    }

    /**
     * A mapper with a user sorts before one without; two users compare by String.compareTo.
     */
    private int compareUser(String user1, String user2) {
        if (user1 == null) {
            if (user2 == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (user2 == null) {
            return -1;
        } else {
            return user1.compareTo(user2);
        }
    }

    private boolean hasRegex(RequestMapperImpl o) {
        return o.regex != null;
    }

    private boolean isNode(RequestMapperImpl o) {
        // User and gateway flag play no part in this test.
        return o.regex == null && o.hosts.isEmpty() && ANY_ROUTE.equals(o.pathPattern);
    }

    /**
     * Adds a leading and a trailing '/' where absent: 'hr' gives '/hr/', '/hr/' is returned as is,
     * and null or empty gives ''.
     */
    protected static String normalize(String basePath) {
        if (NullOrEmpty.nullOrEmpty(basePath)) {
            return "";
        }

        StringBuilder normalized = new StringBuilder(basePath.length() + 2);
        if (!basePath.startsWith(PATH_SEPARATOR)) {
            normalized.append(PATH_SEPARATOR);
        }
        normalized.append(basePath);
        if (!basePath.endsWith(PATH_SEPARATOR)) {
            normalized.append(PATH_SEPARATOR);
        }
        return normalized.toString();
    }

    private static RoutePattern basePathPattern(String basePath) {
        String normalized = normalize(basePath);
        if (NullOrEmpty.nullOrEmpty(basePath)) {
            return ANY_ROUTE;
        } else {
            StringBuilder b = new StringBuilder(normalized.length() + "*".length());
            b.append(normalized);
            b.append("*");
            return _ROUTES.routePattern(b.toString());
        }
    }

    private final TreeSet<String> hosts;
    /**
     * Derived from the other fields in the constructors, so it is left out of equals and hashCode.
     */
    private final transient ImmutableSet<MappingCriterion> mappingCriteria;

    private final RoutePattern pathPattern;

    private final boolean plsqlGateway;

    private final Pattern regex;

    private final String user;

    private static final RoutePatterns _ROUTES = RoutePatterns.getInstance();

    /**
     * Default pattern meaning no base path; the constructor, compose and isNode test for it with
     * equals.
     */
    protected static final RoutePattern ANY_ROUTE = _ROUTES.routePattern("*");

    private static final String PATH_SEPARATOR = "/";
}
