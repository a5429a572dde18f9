package oracle.dbtools.auth.container;

import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.container.catalina.CatalinaAuthenticator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Registers the {@link ContainerAuthenticator} of the servlet container the application runs in:
 * {@code CatalinaAuthenticator} when the Apache Tomcat classes are visible. In any other container
 * (or none) it answers unknown, leaving the other authenticators to decide.
 */
@Provides
public class ContainerAuthenticatorProvider implements ContainerAuthenticator
{
    private static final String CATALINA_USER = "org.apache.catalina.User";

    private final Authenticator container;

    @Inject
    public ContainerAuthenticatorProvider(Log log)
    {
        // Chosen once, when the provider is made; every request uses the same choice.
        this.container = containerAuthenticator(log);
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler)
    {
        // Null when the Tomcat classes were not visible at construction.
        if (container == null)
        {
            return AuthenticationResult.unknown();
        }
        return container.authenticate(callbackHandler);
    }

    @Override
    public String toString()
    {
        return "ContainerAuthenticatorProvider [container=" + container + "]";
    }

    /**
     * The Tomcat authenticator is made only when the Tomcat classes it uses are visible; this
     * class itself loads in any container.
     */
    private static Authenticator containerAuthenticator(Log log)
    {
        try
        {
            // With initialize set to false, this checks only that the class is present and runs
            // none of its static code. This class's own loader is asked, since it is the one that
            // must resolve CatalinaAuthenticator.
            Class.forName(CATALINA_USER, false, ContainerAuthenticatorProvider.class.getClassLoader());
            return new CatalinaAuthenticator(log);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            // Logged at the finest level only, since most containers are not Tomcat.
            log.finest("No container authenticator: " + e);
            return null;
        }
    }
}
