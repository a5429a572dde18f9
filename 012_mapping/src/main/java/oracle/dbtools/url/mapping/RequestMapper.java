/*
 * Declares the contract for request mappers: each reports which criteria it uses, tests whether a
 * servlet request falls under it, produces a rewritten request and filters a request onward
 * through a chain. Mappers are comparable so they can be ordered, and modify() returns a Builder
 * seeded from an existing mapper, from which build() produces a new one.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public interface RequestMapper extends Comparable<RequestMapper> {

    /**
     * Kinds of test a mapper can apply; mappingCriteria() reports the subset a given mapper uses.
     */
    public static enum MappingCriterion {
        HOST,
        BASE_PATH,
        USER,
        @Deprecated REGEX,
        PLSQL_GATEWAY;
    }
    Collection<RequestMapper.MappingCriterion> mappingCriteria();

    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException;
    HttpServletRequest modified(ServletRequest request);
    
    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

    boolean matches(ServletRequest request);

    public Builder modify();

    public interface Builder {
        public Builder host(String host);

        public Builder removeHost(String host);

        public Builder basePath(String basePath);

        public Builder user(String user);

        public Builder plsqlGateway();
        
        public Builder node();

        @Deprecated
        public Builder regex(String regex);

        public RequestMapper build();

        public Builder compose(ServletRequest request, String basePath);
    }
}
