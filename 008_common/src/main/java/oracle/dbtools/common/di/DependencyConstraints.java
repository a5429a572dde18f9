/*
 * Immutable value wrapper around the injector library's InjectionConstraint, describing which
 * qualifier annotations, such as @Named, a dependency must carry. The Builder collects annotations
 * and collapses an empty result to the NO_CONSTRAINTS singleton. convert maps the library's ANY
 * and NO singletons back to this class's own, so those two cases can be compared by identity on
 * either side. Equality, hashing, matching and naming all delegate to the wrapped constraint.
 */
package oracle.dbtools.common.di;

import java.lang.annotation.Annotation;

import javax.inject.Named;
import javax.inject.Qualifier;

import oracle.dbtools.common.util.MaybeEmpty;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.plugin.api.di.Annotations;

public class DependencyConstraints implements MaybeEmpty {

	public static class Builder {

		protected Builder(DependencyConstraints existing) {
			// A null existing starts an empty builder from Services.INJECTORS; otherwise the
			// existing constraint's own builder is extended.
			this.constraint = existing == null ? Services.INJECTORS.constraints().builder() : existing.constraint.modify();
		}

		public DependencyConstraints build() {
			final InjectionConstraint constraint = this.constraint.build();
			// Empty results share NO_CONSTRAINTS instead of allocating a fresh instance.
			if (constraint.isEmpty()) {
				return NO_CONSTRAINTS;
			}
			return new DependencyConstraints(constraint);
		}

		public Builder constraint(final Annotation constraint) {
			this.constraint.constraint(constraint);
			return this;
		}
		
		public <T extends Annotation> Builder constraint(final Class<T> type, final Object value) {
			// Turns the type and value into an annotation via ANNOTATIONS.literal and adds it like
			// any other constraint.
			return constraint(ANNOTATIONS.literal(type, value));
		}

		public <T extends Annotation> Annotations.Builder<T> create(Class<T> constraintType) {
			// Only annotation types meta-annotated with @Qualifier are accepted; others fail with
			// IllegalArgumentException carrying the type's name.
			if (isQualifier(constraintType)) {
				return ANNOTATIONS.create(constraintType);
			}
			throw new IllegalArgumentException(constraintType.getName());
		}

		public Builder named(String name) {
			return constraint(ANNOTATIONS.literal(Named.class, name));
		}
		
		private static boolean isQualifier(Class<? extends Annotation> annotation) {
			return annotation.getAnnotation(Qualifier.class) != null;
		}

		private final InjectionConstraint.Builder constraint;
	}

	public static DependencyConstraints constraints(Annotation... constraints) {
		// Unlike build, this does not collapse an empty argument list, so the result is a new
		// instance rather than NO_CONSTRAINTS; equals still compares the wrapped constraints.
		final InjectionConstraint constraint = constraint(constraints);
		return new DependencyConstraints(constraint);
	}

	public static Builder builder() {
		return new Builder(null);
	}

	public static Builder builder(DependencyConstraints existing) {
		return new Builder(existing);
	}

	public static Builder builder(Annotation... constraints) {
		return builder(constraints(constraints));
	}

	private DependencyConstraints(final InjectionConstraint constraint) {
		this.constraint = constraint;
	}

	public boolean equals(final DependencyConstraints other) {
		// Overload taking the exact type; other must not be null.
		return constraint.equals(other.constraint);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class check, so an instance of another class is never equal to this one.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DependencyConstraints other = (DependencyConstraints) obj;
		return equals(other);
	}

	@Override
	public int hashCode() {
		return constraint.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return constraint.isEmpty();
	}

	public boolean matches(final Annotation... annotations) {
		final InjectionConstraint other = constraint(annotations);
		return constraint.matches(other);
	}

	public boolean matches(final DependencyConstraints other) {
		return constraint.matches(other.constraint);
	}

	public String named() {
		return constraint.named();
	}

	@Override
	public String toString() {
		return constraint.toString();
	}

	static InjectionConstraint convert(DependencyConstraints constraints) {
		return constraints.constraint;
	}

	static DependencyConstraints convert(InjectionConstraint constraint) {
		// Identity checks keep the library's two singletons mapped to this class's two, so callers
		// can compare against ANY_CONSTRAINTS or NO_CONSTRAINTS with ==.
		if (constraint == InjectionConstraint.ANY_CONSTRAINTS) {
			return ANY_CONSTRAINTS;
		} else if (constraint == InjectionConstraint.NO_CONSTRAINTS) {
			return NO_CONSTRAINTS;
		} else {
			return new DependencyConstraints(constraint);
		}
	}

	private static InjectionConstraint constraint(Annotation... annotations) {
		final InjectionConstraint.Builder b = Services.INJECTORS.constraints().builder();
		for (final Annotation annotation : annotations) {
			b.constraint(annotation);
		}
		return b.build();
	}

	public static DependencyConstraints named(String name) {
		return builder().named(name).build();
	}
	
	public static final DependencyConstraints ANY_CONSTRAINTS = new DependencyConstraints(InjectionConstraint.ANY_CONSTRAINTS);
	public static final DependencyConstraints NO_CONSTRAINTS = new DependencyConstraints(InjectionConstraint.NO_CONSTRAINTS);

	private final InjectionConstraint constraint;
	private static final Annotations ANNOTATIONS = Annotations.INSTANCE;
}
