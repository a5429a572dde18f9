package oracle.dbtools.conf.remote;

import oracle.dbtools.web.client.WebResponse;

/**
 * Raised when the configuration server refuses the request for lack of valid credentials (status
 * 401 or 403).
 */
public class RemoteConfigurationAuthenticationException extends RemoteConfigurationException
{
    /**
     * The response must not be null, since its status is put into the message.
     */
    public RemoteConfigurationAuthenticationException(final WebResponse response)
    {
        super("The configuration server refused the credentials, got HTTP status code: " + response.status()
                + ". Check that the correct credentials are present in the configuration wallet", response);
    }

    private static final long serialVersionUID = 1L;
}
