package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether a resource may be used by pages of other origins. {@link #INHERIT} takes the policy of
 * the enclosing method, path template or class.
 */
public enum CrossOriginSharingPolicy
{
    /**
     * Use the policy of the enclosing element.
     */
    INHERIT,
    /**
     * Cross origin requests are allowed, subject to any list of allowed origins.
     */
    ALLOW,
    /**
     * Cross origin requests are refused.
     */
    DENY
}
