package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Qualifier;

/**
 * The qualifiers (annotations marked {@link Qualifier}, such as {@link Named}) that an injection
 * site asks for or that a binding carries. Two constraints match when their qualifiers are equal by
 * value, so an unqualified site matches only unqualified bindings; {@link #ANY_CONSTRAINTS} matches
 * every constraint.
 */
public final class InjectionConstraint
{
    /**
     * Builds a constraint from qualifiers.
     */
    public static final class Builder
    {
        Builder()
        {
            // Starts unqualified and not "any".
            this(NO_CONSTRAINTS);
        }

        Builder(InjectionConstraint existing)
        {
            // The "any" flag is kept. A builder from ANY_CONSTRAINTS.modify() with a qualifier
            // added still matches everything.
            this.any = existing.any;
            this.qualifiers.addAll(existing.qualifiers);
        }

        /**
         * Adds a qualifier, replacing one of the same type. Annotations that are not qualifiers are
         * ignored.
         */
        public Builder constraint(Annotation constraint)
        {
            Class<? extends Annotation> type = constraint.annotationType();
            if (type.isAnnotationPresent(Qualifier.class)) {
                // A qualifier of the same type is dropped first and the new one goes last. For
                // example, @Named("a") then @Named("b") leaves only @Named("b").
                qualifiers.removeIf(q -> q.annotationType().equals(type));
                qualifiers.add(constraint);
            }
            return this;
        }

        public InjectionConstraint build()
        {
            if (qualifiers.isEmpty()) {
                // With no qualifiers, the result is one of the shared constants, whatever else was
                // done to the builder.
                return any ? ANY_CONSTRAINTS : NO_CONSTRAINTS;
            }
            return new InjectionConstraint(any, qualifiers);
        }

        private final boolean any;

        private final Set<Annotation> qualifiers = new LinkedHashSet<>();
    }

    private InjectionConstraint(boolean any, Set<Annotation> qualifiers)
    {
        this.any = any;
        // Copied, so later use of the builder does not change a built constraint.
        this.qualifiers = Collections.unmodifiableSet(new LinkedHashSet<>(qualifiers));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InjectionConstraint)) {
            return false;
        }
        InjectionConstraint other = (InjectionConstraint)obj;
        return any == other.any && qualifiers.equals(other.qualifiers);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: the same qualifiers and flag give the same hash.
        return qualifiers.hashCode() + (any ? 1 : 0);
    }

    /**
     * Whether this has no qualifiers and is not {@link #ANY_CONSTRAINTS}.
     */
    public boolean isEmpty()
    {
        return !any && qualifiers.isEmpty();
    }

    /**
     * Whether a binding or site with the other constraint satisfies this one: either is
     * {@link #ANY_CONSTRAINTS}, or both have equal qualifiers.
     */
    public boolean matches(InjectionConstraint other)
    {
        // Set equality ignores order and compares annotations by their member values.
        return any || other.any || qualifiers.equals(other.qualifiers);
    }

    /**
     * A builder that starts with the qualifiers of this constraint.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    /**
     * The value of the {@link Named} qualifier, or {@code null} if there is none.
     */
    public String named()
    {
        for (Annotation qualifier : qualifiers) {
            if (qualifier instanceof Named) {
                // There is at most one @Named, since the builder replaces a qualifier of the same
                // type.
                return ((Named)qualifier).value();
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return any ? "[any]" : qualifiers.toString();
    }

    /**
     * Matches only bindings without qualifiers.
     */
    public static final InjectionConstraint NO_CONSTRAINTS = new InjectionConstraint(false, Collections.<Annotation>emptySet());

    /**
     * Matches every binding, whatever its qualifiers.
     */
    public static final InjectionConstraint ANY_CONSTRAINTS = new InjectionConstraint(true, Collections.<Annotation>emptySet());

    private final boolean any;

    private final Set<Annotation> qualifiers;
}
