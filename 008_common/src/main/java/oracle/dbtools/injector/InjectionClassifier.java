package oracle.dbtools.injector;

import java.lang.annotation.Annotation;

/**
 * Decides from the annotations of an injection site whether the site must be satisfied.
 */
public interface InjectionClassifier
{
    /**
     * Whether an injection site must be satisfied.
     */
    enum InjectionKind
    {
        /**
         * The site gets {@code null} when nothing can provide it.
         */
        OPTIONAL,
        /**
         * Nothing to provide the site is an error.
         */
        REQUIRED
    }

    /**
     * Classifies a site from all of its annotations.
     */
    InjectionKind classify(Annotation... injectionSiteQualifiers);
}
