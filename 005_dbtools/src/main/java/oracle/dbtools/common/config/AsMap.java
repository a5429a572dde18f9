package oracle.dbtools.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Views configurations as maps.
 */
public final class AsMap
{
    private AsMap()
    {
    }

    /**
     * The settings of a configuration as a map, in the order of its names.
     *
     * @param conf the configuration
     * @return the map, unmodifiable
     */
    public static Map<String, String> asMap(final Configuration conf)
    {
        final Map<String, String> map = new LinkedHashMap<>();
        for (final String name : conf.propertyNames())
        {
            // A copy made when called, so later changes to the configuration do not show. A
            // repeated name keeps its last value at its first place.
            map.put(name, conf.get(name));
        }
        return Collections.unmodifiableMap(map);
    }
}
