/*
 * Extends the default field descriptor so that fields marked @Provides are injectable and publish
 * the service types their value actually implements.
 */
package oracle.dbtools.common.di;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.impl.DefaultInstanceDescriptor;
import oracle.dbtools.plugin.api.di.annotations.Provides;

class AnnotatedInstanceDescriptor extends DefaultInstanceDescriptor {

	AnnotatedInstanceDescriptor(Set<Class<?>> ignoredServiceTypes, Field field) {
		super(ignoredServiceTypes, field);
	}

	@Override
	protected InjectionConstraint isInjectable(Field field) {
		InjectionConstraint constraint = super.isInjectable(field);
		// @Provides makes the field injectable, with no constraints, only when the base rules
		// decline it.
		if (constraint == null) {
			final Provides annotation = field.getAnnotation(Provides.class);
			if (annotation != null) {
				constraint = InjectionConstraint.NO_CONSTRAINTS;
			}
		}
		return constraint;
	}

	protected Set<Class<?>> inferProviders(Field field, Object instance) {
		final Set<Class<?>> provides = new LinkedHashSet<>();
		if (instance != null) {
			final Provides annotation = field.getAnnotation(Provides.class);
			if (annotation != null) {
				final Class<?> serviceType = instance.getClass();
				for (final Class<?> type : annotation.value()) {
					if (type.isAssignableFrom(serviceType)) {
						provides.add(type);
					}
				}
			}
			if (provides.isEmpty()) {
				provides.add(field.getType());
			}
		}
		return provides;
	}
}
