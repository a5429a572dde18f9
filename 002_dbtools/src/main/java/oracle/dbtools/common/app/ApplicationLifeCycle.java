package oracle.dbtools.common.app;

/**
 * A service that takes part in the life of the application: started, in priority order, when the
 * {@link ApplicationContext} is made, and shut down, in the reverse order, when it is closed.
 */
public interface ApplicationLifeCycle
{
    /**
     * Called once the application's services are built.
     */
    void startup(ApplicationContext application);

    /**
     * Called when the application stops, before its services are closed.
     */
    void shutdown(ApplicationContext application);
}
