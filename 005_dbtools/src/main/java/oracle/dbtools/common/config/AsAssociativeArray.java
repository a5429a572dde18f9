package oracle.dbtools.common.config;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Views configurations as associative arrays.
 */
public final class AsAssociativeArray
{
    private AsAssociativeArray()
    {
    }

    /**
     * The settings of a configuration, in the order of its names.
     *
     * @param conf the configuration
     * @return the settings
     */
    public static AssociativeArray<String, String> asAssociativeArray(final Configuration conf)
    {
        // The builder is not typed, so assigning it needs an unchecked conversion.
        @SuppressWarnings("unchecked")
        final AssociativeArrays.Builder<String, String> settings = AssociativeArrays.builder();
        for (final String name : conf.propertyNames())
        {
            // Values are copied when called, in the order of propertyNames; later changes to the
            // configuration are not seen.
            settings.add(name, conf.get(name));
        }
        return settings.build();
    }
}
