package oracle.dbtools.web.client;

import java.net.URI;

import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.Wallet;

/**
 * Makes {@link WebClient}s. The credentials a client sends are taken from the wallet, looked up
 * by the server's base URI (e.g. {@code https://config.example.com/}, with or without the
 * trailing '/') or by its {@code host:port}.
 */
public class WebClients
{
    public WebClients()
    {
    }

    public static WebClients getInstance()
    {
        return INSTANCE;
    }

    /**
     * A client of the server.
     *
     * @param wallet
     *            where the credentials for the server are, or null for none
     */
    public WebClient client(final URI base, final Wallet wallet)
    {
        // Every client gets the same 30-second timeouts.
        return new WebClient(base, credentials(base, wallet), TIMEOUT_MILLIS);
    }

    private static ServiceCredentials credentials(final URI base, final Wallet wallet)
    {
        if (wallet == null || base == null)
        {
            return null;
        }
        final String text = base.toString();
        // Lookup order: the exact base text, then the same text with the trailing '/' toggled,
        // then host:port.
        ServiceCredentials credentials = wallet.getService(text);
        if (credentials == null)
        {
            credentials = wallet.getService(text.endsWith("/") ? text.substring(0, text.length() - 1) : text + "/");
        }
        if (credentials == null && base.getHost() != null)
        {
            final int port = base.getPort() >= 0 ? base.getPort() : ("https".equalsIgnoreCase(base.getScheme()) ? 443 : 80);
            credentials = wallet.getService(base.getHost() + ":" + port);
        }
        return credentials;
    }

    /**
     * How long to wait to connect, and for data, before failing.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private static final WebClients INSTANCE = new WebClients();
}
