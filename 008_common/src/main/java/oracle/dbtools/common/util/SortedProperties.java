/*
 * Makes a Properties table whose entrySet, keys and keySet list keys in order of their string
 * form; each call builds that order afresh from the underlying table, so later puts show up on the
 * next call. The views returned are unmodifiable sets, so entries cannot be removed or changed
 * through them. The copying constructor fills the table through put.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@link Properties} that list their keys in sorted order, so stored files are stable and easy to
 * compare.
 */
public class SortedProperties extends Properties
{
    public SortedProperties()
    {
    }

    /**
     * A copy of the entries of the given properties (not of their defaults).
     */
    public SortedProperties(final Properties properties)
    {
        if (properties != null)
        {
            for (final Map.Entry<Object, Object> entry : properties.entrySet())
            {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet()
    {
        final TreeMap<String, Map.Entry<Object, Object>> sorted = new TreeMap<>();
        for (final Map.Entry<Object, Object> entry : super.entrySet())
        {
            // Keys are ordered by String.valueOf, so two keys with the same text, such as Integer
            // 1 and "1", share one slot and only the one met later is listed.
            sorted.put(String.valueOf(entry.getKey()), entry);
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(sorted.values()));
    }

    @Override
    public synchronized Enumeration<Object> keys()
    {
        return Collections.enumeration(sortedKeys());
    }

    @Override
    public Set<Object> keySet()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<>(sortedKeys()));
    }

    private List<Object> sortedKeys()
    {
        final TreeMap<String, Object> sorted = new TreeMap<>();
        for (final Object key : super.keySet())
        {
            // The key object itself is kept as the value, so callers get the original key back,
            // not its string form.
            sorted.put(String.valueOf(key), key);
        }
        return new ArrayList<>(sorted.values());
    }

    private static final long serialVersionUID = 1L;
}
