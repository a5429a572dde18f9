package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the shared {@link Annotations} instance injectable in every scope.
 */
public interface AnnotationsProvider
{
    /**
     * The instance injected wherever {@link Annotations} is asked for.
     */
    @Provides
    Annotations ANNOTATIONS = Annotations.INSTANCE;
}
