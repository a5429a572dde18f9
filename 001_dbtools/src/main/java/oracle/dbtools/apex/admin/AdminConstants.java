package oracle.dbtools.apex.admin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default values of the PL/SQL gateway settings, used when a setting is absent from the
 * configuration.
 */
public final class AdminConstants
{
    private AdminConstants()
    {
    }

    /**
     * The map is unmodifiable, so callers cannot change the defaults. Values are text and are
     * parsed by whatever reads the setting.
     */
    private static Map<String, String> defaults()
    {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("security.disableDefaultExclusionList", "false");
        // This matches DEFAULT_MAX_ENTRIES of ValidatedProceduresCache; keep the two equal.
        defaults.put("security.maxEntries", "2000");
        defaults.put("security.validationFunctionType", "plsql");
        defaults.put("misc.defaultPage", "apex");
        return Collections.unmodifiableMap(defaults);
    }

    /**
     * Setting name to default value; settings without a default are not listed.
     */
    public static final Map<String, String> PROPERTY_DEFAULTVALUEMAP = defaults();
}
