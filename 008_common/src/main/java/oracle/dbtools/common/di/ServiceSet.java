/*
 * Holds an ordered, duplicate-free set of provider classes. The set is built either through its
 * Builder or by reading every copy of the provider manifest resource a class loader can see, one
 * class name per line. Classes that cannot be loaded are logged and skipped, and I/O failures
 * become a DependencyInjectionException. A built set does not change: modify returns a fresh
 * builder seeded with its types, and load(Services.Builder) hands them to a Services builder.
 */
package oracle.dbtools.common.di;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of service provider types, as listed in provider manifests on a class path.
 */
public class ServiceSet implements Iterable<Class<?>>
{
    /**
     * Builder for a {@code ServiceSet}.
     */
    public static class Builder
    {
        private Builder()
        {}

        /**
         * Adding a class already present leaves both the set and that class's position unchanged,
         * since the backing set is a LinkedHashSet.
         */
        public Builder add(Class<?> type)
        {
            types.add(type);
            return this;
        }

        public Builder add(Class<?>... types)
        {
            for (Class<?> type : types) {
                add(type);
            }
            return this;
        }

        public Builder add(Iterable<Class<?>> providerTypes)
        {
            for (Class<?> type : providerTypes) {
                add(type);
            }
            return this;
        }

        public Builder add(ServiceSet types)
        {
            for (Class<?> type : types.types) {
                add(type);
            }
            return this;
        }

        /**
         * Constructs a {@code ServiceSet} using this builder.
         */
        public ServiceSet build()
        {
            // The ServiceSet constructor copies the builder's set, so later add or remove calls on
            // this builder do not alter sets already built.
            return new ServiceSet(types);
        }

        public Builder remove(Class<?> type)
        {
            types.remove(type);
            return this;
        }

        private final Set<Class<?>> types = new LinkedHashSet<Class<?>>();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServiceSet other = (ServiceSet)obj;
        // Comparison is Set equality, so two sets holding the same classes in a different order
        // are equal.
        if (types == null) {
            if (other.types != null) {
                return false;
            }
        }
        else if (!types.equals(other.types)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Yields 31 plus the set's hash, which agrees with equals because Set hash codes also
        // ignore order.
        result = prime * result + ((types == null) ? 0 : types.hashCode());
        return result;
    }

    /**
     * @return
     *   {@code true} if and only if this set contains no types.
     */
    public boolean isEmpty()
    {
        return types.isEmpty();
    }

    @Override
    public Iterator<Class<?>> iterator()
    {
        return types.iterator();
    }

    public Services.Builder load(Services.Builder servicesScope)
    {
        // The types are passed as an Iterable, so each goes through Services.Builder.add(Class)
        // and its instantiator handling; the same builder is returned for chaining.
        servicesScope.add(types);
        return servicesScope;
    }

    public Builder modify()
    {
        return new Builder().add(types);
    }

    @Override
    public String toString()
    {
        return "ServiceSet [types=" + types + "]";
    }

    public static final ServiceSet load(ClassLoader scope)
    {
        try {
            Builder b = new Builder();
            // getResources returns every matching manifest visible to the loader, for example one
            // per jar that ships it, and their types are merged in the order found.
            Enumeration<URL> resources = scope.getResources(PROVIDER_RESOURCE);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                b.add(loadProviders(scope, resource));
            }
            return b.build();
        }
        catch (IOException e) {
            // An IOException while reading any manifest aborts the whole load, and the types read
            // so far are discarded.
            throw DependencyInjectionException.ioError(e);
        }
    }

    /**
     * Convenience method ~= {@code new ServiceSet.Builder().add(types).build()}.
     */
    public static final ServiceSet types(Class<?>... types)
    {
        Builder b = new Builder();
        b.add(types);
        return b.build();
    }

    private ServiceSet(Set<Class<?>> types)
    {
        this.types = new LinkedHashSet<Class<?>>(types);
    }

    private static Class<?> load(ClassLoader scope, String typeName)
    {
        try {
            Class<?> clazz = scope.loadClass(typeName);
            return clazz;
        }
        catch (ClassNotFoundException e) {
            //missing classes are logged and skipped
            FallbackLog.log().warning(e);
            // Returning null tells loadProviders to leave this name out; for example, a manifest
            // listing a.B and a.C where a.C cannot be loaded yields just {a.B}.
            return null;
        }
    }

    private static Set<Class<?>> loadProviders(ClassLoader scope, URL resource) throws IOException
    {
        FallbackLog.log().fine("Loading services from manifest: " + resource.toString());

        //each line of the manifest names one provider class
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        BufferedReader r = null;
        try {
            // Lines are decoded as UTF-8, and each whole line is passed to loadClass unchanged,
            // without trimming.
            r = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));
            for (String service = r.readLine(); service != null; service = r.readLine()) {
                Class<?> type = load(scope, service);
                if (type != null) {
                    classes.add(type);
                }
            }
            return classes;
        }
        finally {
            if (r != null) {
                r.close();
            }
        }
    }

    private static final String PROVIDER_RESOURCE = "META-INF/oracle.dbtools.plugin.api.di.providers";

    private final Set<Class<?>> types;
}
