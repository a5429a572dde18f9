package oracle.dbtools.db;

import oracle.dbtools.common.utils.Version;

/**
 * Checks versions (of a database or an Oracle home) against the range a feature needs.
 */
public final class VersionTracker
{
    private VersionTracker()
    {
    }

    /**
     * Tells whether the version lies in the range: at least the minimum and below the maximum.
     *
     * @param version the version to check; null is never in range
     * @param maximum the first version no longer in range, or null for no upper bound
     * @param minimum the lowest version in range, or null for no lower bound
     */
    public static boolean checkVersion(Version version, Version maximum, Version minimum)
    {
        if (version == null)
        {
            return false;
        }
        if (minimum != null && version.compareTo(minimum) < 0)
        {
            return false;
        }
        // The upper bound is exclusive. With minimum 12.1 and maximum 19, both 12.1 and 18.3 pass
        // but 19 fails. Note that maximum comes before minimum in the parameters.
        return maximum == null || version.compareTo(maximum) < 0;
    }
}
