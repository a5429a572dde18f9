/*
 * Factory for route patterns: it hands out empty pattern builders, pattern set builders, patterns
 * parsed from text, and a shared instance.
 */
package oracle.dbtools.http.routes;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Entry point for creating route patterns, pattern builders and pattern sets.
 */
@Provides
public class RoutePatternsProvider implements RoutePatterns
{
    @Inject
    public RoutePatternsProvider()
    {
    }

    @SuppressWarnings("deprecation")
	@Override
    public RoutePattern.Builder builder()
    {
        return new RoutePatternBuilder();
    }

    /**
     * globPattern() and namedPattern() return the same empty builder as builder(); the kind of
     * pattern is decided later by the tokens added.
     */
    @SuppressWarnings("deprecation")
	@Override
    public RoutePattern.Builder globPattern()
    {
        return new RoutePatternBuilder();
    }

    @SuppressWarnings("deprecation")
	@Override
    public RoutePattern.Builder namedPattern()
    {
        return new RoutePatternBuilder();
    }

    @Override
    public <T> RoutePatternSet.Builder<T> patternSet(Class<T> targetType)
    {
        // targetType only fixes T for the caller; the builder does not use it.
        return new RoutePatternSetImpl.Builder<T>();
    }

    @Override
	public  RoutePattern routePattern(CharSequence pattern)
	{
		// Picks a named, glob or literal parser from the text and wraps parse failures as
		// IllegalArgumentException.
		return RoutePatternBuilder.parse(pattern);
	}

    @SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public RoutePattern uriTemplate(CharSequence text, int priority) {
		return new URITemplatePattern( text.toString(), priority );
	}

	/**
     * Singleton accessor
     *
     * @return Singleton instance of this provider
     */
    public static RoutePatterns getInstance()
    {
        return INSTANCE;
    }

    /**
     * Created when the class loads; the public injectable constructor can still create further
     * instances.
     */
    private static final RoutePatternsProvider INSTANCE = new RoutePatternsProvider();
}
