package oracle.dbtools.common.app;

/**
 * A component of the application scope told when each request starts and ends.
 */
public interface RequestLifecycle
{
    /**
     * Called before a request is processed.
     */
    void requestStartup();

    /**
     * Called after a request has been processed, also when it failed.
     */
    void requestTeardown();
}
