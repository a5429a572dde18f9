package oracle.dbtools.http.filters;

/**
 * Priority ordering for filters which should receive streams.
 */
public interface StreamingFiltersOrder {
    
    /**
     * Force https
     */
    static final int FORCE_HTTPS = Integer.MAX_VALUE;

    /**
     * Error handling
     */
    static final int ERROR_HANDLING = Integer.MAX_VALUE-1;

    /**
     * Absolute location handling, ordered just after error handling.
     */
    static final int ABSOLUTE_LOCATION_HANDLING = Integer.MAX_VALUE-2;
    
    /**
     * CORS response handling
     */
    static final int CORS_RESPONSE_HANDLING = Integer.MAX_VALUE-3;

    /**
     * Higher values rank earlier within ring 0, so each constant here places its filter just after
     * the one above it.
     */
    static final int APEX_SESSION_REWRITE = Integer.MAX_VALUE-4;
    
    static final int EXTERNAL_SESSION_HANDLING = Integer.MAX_VALUE-5;

}
