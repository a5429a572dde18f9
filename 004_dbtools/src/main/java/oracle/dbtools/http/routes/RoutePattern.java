/*
 * Contract for a route pattern: it compares, hashes and matches paths or servlet requests, exposes
 * its tokens, and opens a builder for deriving a new pattern; the nested builder appends files,
 * folders, globs and parameters one token at a time.
 */
package oracle.dbtools.http.routes;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.builder.CanBuild;

/**
 * A pattern matching one or more request paths.
 */
public interface RoutePattern extends Comparable<RoutePattern>
{
    final static String GLOB_PREFIX = "$glob_prefix";

    /**
     * The wildcard character marking a glob pattern
     */
    final static String WILDCARD = "*";

    /**
     * Symbol marking a parameter's modifier; a null modifier stands for a plain parameter, which
     * is what parameter(String) passes.
     */
    enum ParameterModifier
    { EAGER('*'), OPTIONAL('?');

        private ParameterModifier(char symbol)
        {
            this.symbol = symbol;
        }

        public char symbol()
        {
            return symbol;
        }

        private final char symbol;
    }

    @Override
    public int compareTo(RoutePattern other);

    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

    public RoutePatternMatch matches(HttpServletRequest request);

    public RoutePatternMatch matches(String path);

    public Builder modify() throws UnsupportedOperationException;

    public Iterable<PathToken> tokens() throws UnsupportedOperationException;

    public interface Builder extends CanBuild<RoutePattern>
    {
        public Builder prefix(CharSequence basePath);

        public Builder file(String name) throws IllegalStateException, IllegalStateException;

        public Builder folder(String name) throws IllegalArgumentException, IllegalStateException;

        public Builder glob() throws IllegalStateException;

        /**
         * In RoutePatternBuilder, one name gives a single parameter token, several give one
         * compound token, and none throws IllegalArgumentException.
         */
        public Builder parameter(ParameterModifier condition, Iterable<String> names) throws IllegalArgumentException, IllegalStateException;

        public Builder parameter(ParameterModifier modifier, String name) throws IllegalArgumentException;

        public Builder parameter(String name) throws IllegalArgumentException, IllegalStateException;

        /**
         * Removes the most recently added token.
         */
        public Builder pop();
    }
}
