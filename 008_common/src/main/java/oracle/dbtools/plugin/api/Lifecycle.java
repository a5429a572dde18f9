package oracle.dbtools.plugin.api;

/**
 * A service that is started when the application starts and stopped when it stops.
 */
public interface Lifecycle
{
    /**
     * Stops the service, releasing what it holds.
     */
    void shutdown();

    /**
     * Starts the service.
     */
    void startup();
}
