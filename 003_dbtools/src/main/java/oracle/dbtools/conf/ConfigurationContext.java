/*
 * Decides where configuration comes from and loads it on demand. A Builder gathers override
 * properties, an optional wallet and at most one location, either a local folder or a URI,
 * choosing among properties such as config.url and config.dir; build fixes these into a context.
 * globalSettings asks an AtomicLoader whose Callable creates a RemoteConfiguration when a URI is
 * set, otherwise a LocalConfiguration for a folder, otherwise a ConfigurationMap of the overrides
 * alone. state reports the same choice, and modify copies the context back into a new Builder.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClients;

public class ConfigurationContext {
	public enum ConfigurationState {
		LOCAL, NONE, REMOTE;

	}

	public static class Builder {
		public ConfigurationContext build() {
			return new ConfigurationContext(this.log, this.webClients,
					this.fileSystem, this.path,
					this.uri, this.wallet, this.overrides);
		}

		public Builder fileSystem(final FileSystem fileSystem) {
			this.fileSystem = fileSystem;
			return this;
		}

		public Builder log(final Log log) {
			this.log = log;
			return this;
		}

		public Builder override(final Map<String, String> properties) {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				override(name, value);
			}

			return this;
		}

		public Builder override(final String name, final String value) {
			final Map<String, String> overrides = this.overrides;
			// overrides is a LinkedHashMap, so a repeated name replaces the value but keeps its
			// first position; these entries go to whichever Configuration the context creates.
			overrides.put(name, value);

			return this;
		}

		public Builder removeOverride(final String name) {
			final Map<String, String> overrides = this.overrides;
			overrides.remove(name);

			return this;
		}

		public Builder requireConfiguration(final boolean requireConfiguration) {
			// Only using(ContextPath, Map) reads config.required, and it throws when no location
			// can be found.
			if (requireConfiguration) {
				return override(CONFIG_REQUIRED, Boolean.TRUE.toString());
			} else {
				return removeOverride(CONFIG_REQUIRED);
			}
		}

		public Builder using(final ContextPath contextPath, final Map<String, String> props)
				throws ConfigurationNotSpecifiedException {
			// Incoming properties are merged into the overrides first, so every lookup below sees
			// earlier overrides plus these, with these winning on a clash.
			override(props);

			final Builder builder = this;
			final Map<String, String> properties = builder.overrides;

			final boolean configurationRequired = configurationRequired(properties);
			final String cwdText = properties.get(CWD_PROP);

			// A wallet named by config.wallet is read before the location is chosen. When the read
			// succeeds, wallet is set and using(Path) then skips its default lookup; a failure is
			// only logged.
			final String walletText = properties.get(CONFIG_WALLET_PROP);
			if (walletText != null) {
				final Path walletFolder = absolutePath(cwdText, walletText);
				try {
					final Wallet wallet = Wallet.read(walletFolder);
					wallet(wallet);
				} catch (IOException e) {
					log.severe("Error accessing wallet located at: " + walletFolder);
					log.severe(e);
				}
			}

			// Location precedence is config.url, then config.dir, then a URI or folder already on
			// the builder; with both config.url and config.dir set, the directory is ignored.
			final String urlText = properties.get(CONFIG_URL_PROP);
			if (urlText != null) {
				final URI uri = URIs.create(urlText);
				return using(uri);
			}

			final String pathText = properties.get(CONFIG_DIR_PROP);
			if (pathText == null) {
				if (uri != null) {
					return using(uri);
				}

				if (path == null) {
					// With no location at all, config.required=true aborts; otherwise the context
					// is built with no configuration source.
					if (configurationRequired) {
						throw new ConfigurationNotSpecifiedException(Version.INSTANCE);
					}
					return using((Path) null);
				}

				// A folder, whether preset or from config.dir, is resolved against the context
				// path before use.
				final Path contextSpecificPath = contextPath.resolve(path);
				return using(contextSpecificPath);
			}

			final Path path = absolutePath(cwdText, pathText);
			final Path contextSpecificPath = contextPath.resolve(path);
			return using(contextSpecificPath);
		}

		public Builder using(final Path path) {
			this.path = path;
			// A null path clears the file system but leaves any URI in place. A real path takes
			// its file system, drops the URI and, when no wallet is set, looks for one under the
			// folder, e.g. /conf gives /conf/global/wallet/cwallet.sso.
			if (path == null) {
				fileSystem = null;
			} else {
				fileSystem = path.getFileSystem();
				uri = null;
				if (wallet == null) {
					final Path walletFolder = path.resolve(DEFAULT_WALLET_LOCATION);
					final Path walletFile = walletFolder.resolve("cwallet.sso");
					if (Files.exists(walletFile)) {
						try {
							final Wallet wallet = Wallet.read(walletFolder);
							wallet(wallet);
						} catch (WalletException e) {
							log.severe("Error reading wallet: " + walletFolder.toAbsolutePath());
							log.severe(e);
						}
					}
				}
			}

			return this;
		}

		public Builder using(final ServletContext servletContext, final Properties properties)
				throws ConfigurationNotSpecifiedException {
			// Servlet context parameters and the supplied properties are combined by Maps.merge
			// and passed on with the servlet's context path.
			final Map<String, String> env = Maps.asMap(properties);
			final Map<String, String> ctx = Maps.asMap(servletContext);
			final Map<String, String> merged = Maps.merge(ctx, env);
			return using(servletContext.getContextPath(), merged);
		}

		public Builder using(final String contextPath, final Map<String, String> properties)
				throws ConfigurationNotSpecifiedException {
			final ContextPath ctxPath = ContextPaths.instance().contextPath(contextPath);
			return using(ctxPath, properties);
		}

		public Builder using(final String contextPath, final Properties properties)
				throws ConfigurationNotSpecifiedException {
			final Map<String, String> env = Maps.asMap(properties);
			return using(contextPath, env);
		}

		public Builder using(final URI uri) {
			if (uri != null) {
				final Path localFolder = isLocalFolder(uri);
				if (localFolder != null) {
					return using(localFolder);
				}
				this.uri = uri;
				path = null;
			}

			return this;
		}

		public Builder webClients(final WebClients webClients) {
			this.webClients = webClients;
			return this;
		}

		public Builder wallet(final Wallet wallet) {
			this.wallet = wallet;
			return this;
		}

		private Path absolutePath(final String cwdText, final String pathText) {
			// Without a working directory the text resolves against the process directory and is
			// made real, following symlinks. toRealPath fails for a missing path, and then the
			// path is returned as typed, possibly relative.
			if (cwdText == null) {
				final Path path = path(pathText);
				try {
					final Path absolutePath = path.toAbsolutePath().normalize().toRealPath();
					return absolutePath;
				} catch (IOException e) {
					return path;
				}
			}
			// With a working directory the result is only normalised, not checked on disk: cwd
			// /srv/app and ../conf give /srv/conf, and an absolute pathText is kept as is.
			final Path cwd = path(cwdText);
			final Path path = cwd.resolve(pathText).normalize();
			return path;
		}

		private boolean configurationRequired(final Map<String, String> properties) {
			final String text = properties.get(CONFIG_REQUIRED);
			// Boolean.valueOf accepts "true" in any case; any other text, or none, means not
			// required.
			return text == null ? false : Boolean.valueOf(text);
		}

		private Path isLocalFolder(final URI uri) {
			final String scheme = uri.getScheme();
			final String pathText = uri.getPath();
			if (FILE_URI_SCHEME.equalsIgnoreCase(scheme) ||
					(scheme == null && pathText != null)) {
				final Path path = path(pathText);
				final boolean isFolder = Files.isDirectory(path);
				if (isFolder) {
					return path;
				}
			}

			return null;
		}

		private Path path(final String pathText) {
			// A null fileSystem means the default platform file system.
			final Path path = (fileSystem == null) ? Paths.get(pathText)
					: fileSystem.getPath(pathText);
			return path;
		}

		private FileSystem fileSystem = null;
		private Log log = FallbackLog.log();
		private final Map<String, String> overrides;
		private Path path;
		private URI uri;
		private Wallet wallet;
		private WebClients webClients = WebClients.getInstance();

		private Builder() {
			this.overrides = new LinkedHashMap<>();
		}
	}

	public static final String CONFIG_DIR_PROP = "config.dir";

	public static final String CONFIG_REQUIRED = "config.required";

	public static final String CONFIG_URL_PROP = "config.url";

	public static final String CONFIG_WALLET_PROP = "config.wallet";

	/**
	 * working directory property name, generally used in programs to capture the
	 * current working directory.
	 */
	private static final String CWD_PROP = "user.dir";
	private static final String FILE_URI_SCHEME = "file";
	/**
	 * Resolved relative to the configuration folder.
	 */
	private static final String DEFAULT_WALLET_LOCATION = "global/wallet/";

	private AtomicLoader<Configuration> conf;
	private FileSystem fileSystem;
	private final Path folder;
	private Log log;
	private Map<String, String> overrides;
	private final URI uri;
	private Wallet wallet;

	private ConfigurationContext(final Log log, final WebClients webClients, final FileSystem fileSystem, final Path folder,
			final URI uri, final Wallet wallet, final Map<String,String> overrides) {
		this.log = log;
		this.fileSystem = fileSystem;
		this.folder = folder;
		this.uri = uri;
		this.wallet = wallet;
		this.overrides = overrides;

		// The Callable reads the constructor's parameters, not the fields, and prefers the URI
		// over the folder.
		this.conf = new AtomicLoader<Configuration>(new Callable<Configuration>() {
			@Override
			public Configuration call() throws IOException {
				if (uri != null) {
					return new RemoteConfiguration(log, webClients, uri, wallet, overrides);
				}

				if (folder != null) {
					return new LocalConfiguration(log, folder, wallet, overrides);
				}

				return new ConfigurationMap(overrides);
			}
		});
	}

	public Path folder() {
		return folder;
	}

	public Configuration globalSettings() throws IOException {
		try {
			return conf.get();

		} catch (UnrecoverableException e) {
			// An UnrecoverableException caused by an IOException is unwrapped so callers see the
			// IOException declared here; with any other cause the exception is rethrown as caught.
			final Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw e;
		}
	}

	public Builder modify() {
		// using(folder) runs before using(uri), and a null folder also resets the file system.
		// wallet(wallet) runs last, so the new builder holds the context's wallet whatever the
		// folder lookup found.
		return new Builder().log(log).fileSystem(fileSystem).using(folder).using(uri).wallet(wallet).override(overrides);
	}

	public ConfigurationState state() {
		// Mirrors the loader's choice: the URI first, then the folder.
		if (uri != null) {
			return ConfigurationState.REMOTE;
		} else if (folder != null) {
			return ConfigurationState.LOCAL;
		} else {
			return ConfigurationState.NONE;
		}
	}

	public URI uri() {
		return uri;
	}

	public Wallet wallet() {
		return wallet;
	}

	public static final Builder builder() {
		return new Builder();
	}


}
