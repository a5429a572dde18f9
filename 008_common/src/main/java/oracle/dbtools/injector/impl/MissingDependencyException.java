package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorLocalizable;

/**
 * Nothing in scope can provide a service that was asked for.
 */
public class MissingDependencyException extends InjectorException
{
    /**
     * Scope skips an optional or listed provider whose creation fails with this exception anywhere
     * among its causes.
     */
    protected MissingDependencyException(InjectorLocalizable message)
    {
        super(message, null);
    }

    /**
     * No provider of a type matches a constraint.
     *
     * @param site what needed the service, or {@code null} if it was asked for directly
     */
    public static MissingDependencyException noProvider(String site, Class<?> type, InjectionConstraint constraint)
    {
        // A null loader reads the messages through the loader of this class.
        return noProvider(null, site, type, constraint);
    }

    /**
     * A type cannot be provided because something it needs is not available.
     */
    public static MissingDependencyException notAvailable(Class<?> type)
    {
        return new MissingDependencyException(new InjectorMessage(null, "NOT_AVAILABLE",
                "{0} is not available because a dependency it needs is not available", type));
    }

    static MissingDependencyException noProvider(ClassLoader messages, String site, Class<?> type, InjectionConstraint constraint)
    {
        // Without a site, the message leaves out the part naming what needed the service.
        if (site == null) {
            return new MissingDependencyException(new InjectorMessage(messages, "NO_PROVIDER",
                    "No provider of {0} with constraints {1} is available", type, constraint));
        }
        return new MissingDependencyException(new InjectorMessage(messages, "NO_PROVIDER_FOR",
                "No provider of {0} with constraints {1} is available for {2}", type, constraint, site));
    }

    private static final long serialVersionUID = 1L;
}
