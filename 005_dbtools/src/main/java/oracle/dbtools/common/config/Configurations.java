package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A set of named configurations, such as the shared defaults and the settings of each pool;
 * iterating gives the names.
 */
public interface Configurations extends Iterable<String>
{
    /**
     * Whether a configuration of that name exists.
     *
     * @param name the name
     * @return true when it exists
     */
    boolean exists(String name);

    /**
     * The configuration named by a key's text form.
     *
     * @param key the key
     * @return the configuration, or null
     */
    Configuration get(Object key);

    /**
     * The named configuration.
     *
     * @param name the name
     * @return the configuration, or null
     */
    Configuration get(String name);
}
