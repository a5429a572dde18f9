package oracle.dbtools.http.versioning;

/**
 * The stage of an API version: the current version is active; older ones are deprecated and end
 * at their termination date.
 */
public enum APIVersionLifecycle
{
    /** A supported version. */
    ACTIVE,
    /** A version still served, but to be removed at its termination date. */
    DEPRECATED;
}
