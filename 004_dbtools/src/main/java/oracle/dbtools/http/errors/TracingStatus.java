/*
 * Two-state switch for whether error pages include the trace log and stack trace.
 */
package oracle.dbtools.http.errors;

public enum TracingStatus {
    ENABLED,
    DISABLED
}
