package oracle.dbtools.injector.impl;

import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.injector.InjectorException;

/**
 * Creating a service needs, directly or through other services, the service itself.
 */
public class CyclicDependencyException extends InjectorException
{
    CyclicDependencyException(ClassLoader messages, List<Class<?>> cycle)
    {
        // Class names are joined in the order of the cycle. For example, p.A then p.B gives "p.A
        // -> p.B". There is no cause.
        super(new InjectorMessage(messages, "CYCLIC_DEPENDENCY", "Cyclic dependency: {0}",
                cycle.stream().map(Class::getName).collect(Collectors.joining(" -> "))), null);
    }

    private static final long serialVersionUID = 1L;
}
