package oracle.dbtools.common.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletContext;

/**
 * Helpers for {@link Map}s of settings and values.
 */
public final class Maps
{
    /**
     * Collects entries in insertion order; adding a key again replaces its value.
     */
    public static final class Builder<K, V>
    {
        private Builder()
        {
        }

        public Builder<K, V> add(final K key, final V value)
        {
            entries.put(key, value);
            return this;
        }

        public Builder<K, V> add(final Map<? extends K, ? extends V> source)
        {
            if (source != null)
            {
                entries.putAll(source);
            }
            return this;
        }

        /**
         * A read only copy of the entries.
         */
        public Map<K, V> build()
        {
            return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }

        public Builder<K, V> put(final K key, final V value)
        {
            return add(key, value);
        }

        private final Map<K, V> entries = new LinkedHashMap<>();
    }

    private Maps()
    {
    }

    /**
     * The string keys and values of the properties, including their defaults, sorted by key.
     */
    public static Map<String, String> asMap(final Properties properties)
    {
        final Map<String, String> map = new TreeMap<>();
        if (properties != null)
        {
            for (final String name : properties.stringPropertyNames())
            {
                map.put(name, properties.getProperty(name));
            }
        }
        return map;
    }

    /**
     * The init parameters of the servlet context; a blank one counts as not given.
     */
    public static Map<String, String> asMap(final ServletContext context)
    {
        final Map<String, String> map = new LinkedHashMap<>();
        final Enumeration<String> names = context.getInitParameterNames();
        while (names != null && names.hasMoreElements())
        {
            final String name = names.nextElement();
            final String value = context.getInitParameter(name);
            if (value != null && !value.isBlank())
            {
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * The entries as properties; null keys and values are left out.
     */
    public static Properties asProperties(final Map<String, String> values)
    {
        final Properties properties = new SortedProperties();
        for (final Map.Entry<String, String> entry : values.entrySet())
        {
            if (entry.getKey() != null && entry.getValue() != null)
            {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }

    /**
     * The readable properties of a Java bean (except {@code class}), by name in sorted order. A
     * property whose getter fails is left out.
     */
    public static Map<String, Object> beanAsMap(final Object bean)
    {
        final Map<String, Object> map = new TreeMap<>();
        try
        {
            final BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (final PropertyDescriptor property : info.getPropertyDescriptors())
            {
                final Method getter = property.getReadMethod();
                if (getter != null && getter.getParameterCount() == 0)
                {
                    try
                    {
                        getter.setAccessible(true);
                        map.put(property.getName(), getter.invoke(bean));
                    }
                    catch (final ReflectiveOperationException | RuntimeException e)
                    {
                        // left out
                    }
                }
            }
        }
        catch (final IntrospectionException e)
        {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    public static <K, V> Builder<K, V> builder()
    {
        return new Builder<>();
    }

    /**
     * Whether the map holds every entry of the other map.
     */
    public static boolean contains(final Map<?, ?> map, final Map<?, ?> entries)
    {
        for (final Map.Entry<?, ?> entry : entries.entrySet())
        {
            if (!map.containsKey(entry.getKey()))
            {
                return false;
            }
            final Object value = map.get(entry.getKey());
            if (value == null ? entry.getValue() != null : !value.equals(entry.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    public static <K, V> Map<K, V> empty()
    {
        return Collections.emptyMap();
    }

    /**
     * The entries as text, e.g. {@code a=1,b=2} for the separators {@code "="} and {@code ","}.
     */
    public static String join(final Map<?, ?> map, final String keyValueSeparator, final String entrySeparator)
    {
        final StringBuilder b = new StringBuilder();
        for (final Map.Entry<?, ?> entry : map.entrySet())
        {
            if (b.length() > 0)
            {
                b.append(entrySeparator);
            }
            b.append(entry.getKey()).append(keyValueSeparator).append(entry.getValue());
        }
        return b.toString();
    }

    /**
     * The entries of both maps; where both have a key, the second map's value wins.
     */
    public static <K, V> Map<K, V> merge(final Map<? extends K, ? extends V> first, final Map<? extends K, ? extends V> second)
    {
        final Map<K, V> merged = new LinkedHashMap<>();
        if (first != null)
        {
            merged.putAll(first);
        }
        if (second != null)
        {
            merged.putAll(second);
        }
        return merged;
    }

    /**
     * A map of name, value pairs, e.g. {@code toMap("a", "1", "b", "2")}; an odd last name is
     * left out.
     */
    public static Map<String, String> toMap(final String... pairs)
    {
        final Map<String, String> map = new LinkedHashMap<>();
        if (pairs != null)
        {
            for (int i = 0; i + 1 < pairs.length; i += 2)
            {
                map.put(pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }
}
