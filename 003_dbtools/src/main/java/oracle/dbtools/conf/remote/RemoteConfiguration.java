/*
 * Fetches configuration from a remote endpoint over HTTP and exposes it as a Configuration whose
 * lookups all delegate to the parsed settings. The constructor does the whole exchange: it creates
 * a client for the server root, calls the URI, and on success reads the JSON body into an endpoint
 * that supplies the settings and an optional search link. The client and that link are kept so
 * mapHost can later build per-host requests against the same server.
 */
package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClient;
import oracle.dbtools.web.client.WebClients;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

public class RemoteConfiguration implements Configuration {

	@Override
	public String get(String name) {
		return conf.get(name);
	}

	@Override
	public int hashCode() {
		return conf.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return conf.equals(obj);
	}

	@Override
	public String get(String name, String defaultValue) {
		return conf.get(name, defaultValue);
	}

	@Override
	public String getPassword(String name) {
		return conf.getPassword(name);
	}

	public RemoteConfiguration(
			Log log, WebClients webClients, URI configurationUri, Wallet wallet, Map<String,String> overrides) throws IOException {
		URI base = configurationUri.resolve("/");
		final WebClient client = webClients.client(base, wallet);
		// Each fetch carries a fresh random identifier as its ecid.
		final WebRequest.Builder request = client.request(configurationUri).ecid(Identifiers.randomIdentifier());
		Hyperlink searchLink = null;
		final WebResponse response = request.call(); 
		Configuration conf = null;
		// Only status 200 yields a configuration; 401 and 403 raise the authentication-specific
		// exception, and any other status raises RemoteConfigurationException, so conf is never
		// left null after a normal return.
		switch (response.status()) {
		case 200:
			// The body stream is closed by try-with-resources even if parsing fails.
			try (InputStream content = response.body()) {
				final RemoteConfigurationReader reader = new RemoteConfigurationReader();
				final RemoteConfigurationEndpoint endpoint = reader.readCentralEndpoint(content);
				conf = endpoint.conf(overrides);
				searchLink = endpoint.searchLink();
				
			}
			break;
		case 401:
		case 403:
			throw new RemoteConfigurationAuthenticationException(response);
		default:
			throw new RemoteConfigurationException(response);
		}
		this.conf = conf;
		this.searchLink = searchLink;
		this.client = client;
	}

	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}

	/**
	 * Expands the search link with the host as its host parameter and builds a request on the same
	 * client; returns null when the server response had no search link.
	 */
	public WebRequest mapHost(String host) throws IOException {
		if (searchLink != null) {
			Hyperlink concrete = searchLink.encode("host", host);
			WebRequest.Builder request = client.request(concrete);
			return request.build();
		} else {
			return null;
		}
	}

	Hyperlink searchLink() {
		return searchLink;
	}

	private final Configuration conf;
	private final Hyperlink searchLink;
	private final WebClient client;


}
