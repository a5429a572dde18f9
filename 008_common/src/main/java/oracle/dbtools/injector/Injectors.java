package oracle.dbtools.injector;

import oracle.dbtools.injector.impl.DefaultProviderDescriptorFactory;
import oracle.dbtools.injector.impl.InjectorBuilder;

/**
 * The entry point of the injector: makes root scope builders and the default descriptors.
 */
public class Injectors
{
    /**
     * @param messages the class loader the message bundle of the injector is read from
     */
    public Injectors(ClassLoader messages)
    {
        // With no class loader, the loader of this library is used, so message lookups still have
        // a source.
        this.messages = messages == null ? Injectors.class.getClassLoader() : messages;
    }

    /**
     * A builder for a new root scope with the given name.
     */
    public Injector.Builder builder(String name)
    {
        return InjectorBuilder.root(name, messages, DESCRIPTORS);
    }

    /**
     * Makes constraint builders.
     */
    public InjectionConstraints constraints()
    {
        return CONSTRAINTS;
    }

    /**
     * The default descriptors: a provider class provides itself, its superclasses and all its
     * interfaces; a static field is a source of an instance if it has a qualifier.
     */
    public ProviderDescriptorFactory providerDescriptorFactory()
    {
        return DESCRIPTORS;
    }

    private final ClassLoader messages;

    /**
     * Neither shared instance has state, so every Injectors object uses the same two.
     */
    private static final InjectionConstraints CONSTRAINTS = new InjectionConstraints();

    private static final ProviderDescriptorFactory DESCRIPTORS = new DefaultProviderDescriptorFactory();
}
