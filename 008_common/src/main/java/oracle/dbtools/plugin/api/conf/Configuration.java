package oracle.dbtools.plugin.api.conf;

/**
 * A set of named text settings.
 */
public interface Configuration
{
    /**
     * The value of the setting, or null when it is not set.
     */
    String get(String name);

    /**
     * The value of the setting, or the default when it is not set.
     */
    String get(String name, String defaultValue);

    /**
     * The value of a secret setting, decoded when it is stored encoded.
     */
    String getPassword(String name);

    /**
     * The names of all the settings.
     */
    Iterable<String> propertyNames();
}
