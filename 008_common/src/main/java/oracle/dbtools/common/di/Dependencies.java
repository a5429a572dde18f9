/*
 * Query view over known providers: whether a service type under given constraints can be supplied,
 * and which providers or constraint-keyed instances exist for it.
 */
package oracle.dbtools.common.di;

import java.util.Map;

public interface Dependencies {

	boolean canProvide(Class<?> serviceType, DependencyConstraints constraints);

	Iterable<Class<?>> providers(Class<?> serviceType);

	<T> Iterable<Map.Entry<DependencyConstraints, T>> providersByConstraint(Class<T> serviceType);
}
