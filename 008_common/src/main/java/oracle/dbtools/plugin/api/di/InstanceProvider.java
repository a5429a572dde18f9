package oracle.dbtools.plugin.api.di;

/**
 * The instances a scope provides for a service type, in priority order.
 */
public interface InstanceProvider<T> extends Iterable<T>
{
    /**
     * The first instance.
     *
     * @throws RuntimeException if there is none
     */
    T get();

    /**
     * Whether more than one instance is provided.
     */
    boolean isAmbiguous();

    /**
     * Whether no instance is provided.
     */
    boolean isUnsatisfied();
}
