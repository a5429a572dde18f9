/*
 * Builds an in-memory Configuration from alternating name, value arguments, and the anonymous
 * class answers every lookup, passwords included, from one insertion-ordered map.
 */
package oracle.dbtools.testing;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings in memory, for classes that take a {@link Configuration} directly.
 */
public final class Settings
{
    private Settings()
    {
    }

    /**
     * @return the settings of the name, value pairs
     */
    public static Configuration of(String... nameValues)
    {
        Map<String, String> values = new LinkedHashMap<>();
        // Pairs are taken two at a time, so an odd count fails with ArrayIndexOutOfBoundsException
        // on the last name, and a repeated name keeps its first position but takes its last value.
        for (int i = 0; i < nameValues.length; i += 2)
        {
            values.put(nameValues[i], nameValues[i + 1]);
        }
        return new Configuration()
        {
            @Override
            public String get(String name)
            {
                return values.get(name);
            }

            @Override
            public String get(String name, String defaultValue)
            {
                return values.getOrDefault(name, defaultValue);
            }

            @Override
            public String getPassword(String name)
            {
                return values.get(name);
            }

            @Override
            public Iterable<String> propertyNames()
            {
                // The names come back in the order they were first given.
                return values.keySet();
            }
        };
    }
}
