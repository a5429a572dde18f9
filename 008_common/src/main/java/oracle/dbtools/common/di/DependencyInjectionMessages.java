package oracle.dbtools.common.di;

/**
 * Names the message bundle of the dependency-injection errors ({@code DependencyInjectionMessages.properties}
 * beside this class).
 */
public final class DependencyInjectionMessages
{
    /**
     * Never instantiated; the class only names the bundle beside it.
     */
    private DependencyInjectionMessages()
    {
    }
}
