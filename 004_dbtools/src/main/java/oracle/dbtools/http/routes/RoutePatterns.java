package oracle.dbtools.http.routes;

/**
 * Makes route patterns from their text, pattern builders and sets of patterns mapped to targets.
 * <p>
 * Pattern text with a ':' is a named pattern ({@code /emp/:id}), text with a '*' is a glob
 * pattern ({@code /hr/*}), and any other text is a literal pattern.
 */
public interface RoutePatterns
{
    /**
     * A builder for a pattern built token by token.
     */
    RoutePattern.Builder builder();

    /**
     * A builder for a glob pattern.
     */
    @Deprecated
    RoutePattern.Builder globPattern();

    /**
     * A builder for a named pattern.
     */
    @Deprecated
    RoutePattern.Builder namedPattern();

    /**
     * A builder for a set of patterns mapped to targets of the given type.
     */
    <T> RoutePatternSet.Builder<T> patternSet(Class<T> targetType);

    /**
     * Parses pattern text.
     *
     * @throws IllegalArgumentException when the text is not a valid pattern
     */
    RoutePattern routePattern(CharSequence pattern) throws IllegalArgumentException;

    /**
     * A pattern for a URI template such as {@code emp/{id}}; of two templates matching a request
     * the one with the higher priority (0 to 9) wins.
     */
    @Deprecated
    RoutePattern uriTemplate(CharSequence text, int priority);

    /**
     * The shared instance.
     */
    static RoutePatterns getInstance()
    {
        // Delegates to RoutePatternsProvider, so which implementation callers get is decided
        // there.
        return RoutePatternsProvider.getInstance();
    }
}
