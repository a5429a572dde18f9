/*
 * Tells the injector whether an injection site may be left unfilled. A site is optional when any
 * of its qualifier annotations is exactly @Optional, and required otherwise, including when it has
 * no qualifiers at all.
 */
package oracle.dbtools.common.di;

import java.lang.annotation.Annotation;

import oracle.dbtools.injector.InjectionClassifier;
import oracle.dbtools.plugin.api.di.annotations.Optional;

/**
 * Classifies injection as optional if any annotation is the {@link Optional} annotation.
 */
class OptionalInjectionClassifier implements InjectionClassifier
{
    @Override
    public InjectionKind classify(Annotation... injectionSiteQualifiers)
    {
        for (Annotation annotation : injectionSiteQualifiers) {
            boolean optional = Optional.class.equals(annotation.annotationType());
            if (optional) {
                return InjectionKind.OPTIONAL;
            }
        }
        return InjectionKind.REQUIRED;
    }
}
