package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether the syntax of request paths matched by a path template is checked before dispatch.
 */
public enum PathSyntaxPolicy
{
    /**
     * Request paths are checked and malformed ones refused.
     */
    CHECK,
    /**
     * Request paths are passed on without checking.
     */
    IGNORE
}
