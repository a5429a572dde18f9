/*
 * Holds a zip archive whose cwallet.sso entry is parsed into a Wallet and whose dbtools.properties
 * entry is parsed into DatabaseToolsProperties, keeping the raw zip bytes alongside both parsed
 * forms. Every static read overload funnels into read(Clock, InputStream), which buffers the zip
 * once and scans it for those two entries. modify() opens a Builder seeded from the current
 * wallet, properties and archive. Its build() stores the credentials under the properties' service
 * alias and writes both entries into a new archive based on the original zip. stage extracts the
 * archive into a folder, using an entity version marker to skip extraction when the content is
 * already current.
 */
package oracle.dbtools.common.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.common.zip.ZipArchive;
import oracle.dbtools.plugin.api.io.IOStreams;

public class WalletArchive {

	private final ZipArchive archive;
	/**
	 * Parsed from dbtools.properties; read starts from DatabaseToolsProperties.empty() and
	 * replaces it only when that entry is found.
	 */
	private final DatabaseToolsProperties props;
	/**
	 * Parsed from cwallet.sso, or Wallet.empty() when the archive has no such entry; holds the
	 * per-service credentials.
	 */
	private final Wallet wallet;

	/**
	 * User name a new Builder's credentials start with when the wallet has nothing stored under
	 * the current service alias.
	 */
	public static final String DEFAULT_USER_NAME = "ORDS_PUBLIC_USER";

	private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
	private static final String DBTOOLS_PROPERTIES = "dbtools.properties";

	private WalletArchive(Wallet wallet, DatabaseToolsProperties props, ZipArchive archive) {
		this.wallet = wallet;
		this.props = props;
		this.archive = archive;
	}

	/**
	 * Standard Base64 of the complete zip bytes, the same encoding read(String) decodes.
	 */
	public String asBase64Text() throws IOException {
		return Base64.getEncoder().encodeToString(archive.bytes());
	}

	public InputStream asInputStream() throws IOException {
		return archive.toInputStream();
	}

	/**
	 * Dump zip archive entries and protected entries to the output.
	 */
	public void dump(Appendable out) throws IOException {
		out.append("Archive entries:\n________________\n");
		out.append(archive.toString());
		out.append("\ndbtools.properties entries:\n___________________________\n");
		out.append(props == null ? "missing" : props.toString());
		out.append("\n\ncwallet.sso entries:\n____________________\n");
		wallet.dump(out);
		out.append('\n');
	}

	public ServiceCredentials getService(String serviceAlias) {
		return wallet.getService(serviceAlias);
	}

	/**
	 * Wraps WalletException as IllegalStateException so callers face no checked failure; the
	 * Builder starts from the current wallet, properties and unchanged zip bytes.
	 */
	public WalletArchive.Builder modify() {
		try {
			return new Builder(wallet.modify(), props.modify(), archive);
		} catch (WalletException e) {
			throw new IllegalStateException(e);
		}
	}

	public String serviceAlias() {
		return props.serviceAlias();
	}

	public Path stage(Path stagingFolder) throws IOException {
		// Passes no version, so this call writes no version marker.
		return stage(stagingFolder, null);
	}

	public Path stage(Path stagingFolder, HttpEntityVersion resourceVersion) throws IOException {
		/*
		 * Overwrite existing archive content if the version does not match.
		 */
		HttpEntityVersion existingVersion = HttpEntityVersion.read(stagingFolder);
		// Extraction is skipped only when the folder already holds a version that matches
		// resourceVersion; a missing marker always forces a full extraction.
		if (existingVersion == null || !existingVersion.matches(resourceVersion)) {
			Files.mkdirs(stagingFolder);
			try {
				if (resourceVersion != null) {
					// The marker is written before extraction; if extraction then fails, the whole
					// folder, marker included, is deleted below.
					resourceVersion.write(stagingFolder);
				}
				try (ZipInputStream zip = archive.toZipInputStream()) {
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
						// reject entries that would escape the staging folder
						Path path = stagingFolder.resolve(entry.getName()).normalize();
						// Normalizing both sides means an entry such as ../x resolves outside the
						// folder, fails startsWith and aborts the extraction.
						if (!path.startsWith(stagingFolder.normalize())) {
							throw new AccessDeniedException(entry.getName());
						}
						if (entry.isDirectory()) {
							Files.mkdirs(path);
						} else {
							try (OutputStream out = Files.outputStream(path)) {
								STREAMS.copy(zip, out);
							}
						}
						zip.closeEntry();
					}
				}
			} catch (IOException e) {
				// Removes partially extracted content so no half-written folder is left behind;
				// the original exception is rethrown.
				Files.delete(stagingFolder);
				throw e;
			}
		}
		// Returned whether or not extraction ran and even when the archive has no cwallet.sso.
		Path walletPath = stagingFolder.resolve(AUTO_LOGIN_WALLET);
		return walletPath;
	}

	@Override
	public String toString() {
		return null;
	}

	/**
	 * Buffers the whole content first, so the same bytes back the parsed objects and any later
	 * rewriting or staging.
	 */
	public static WalletArchive read(Clock clock, InputStream content) throws IOException {
		ZipArchive archive = ZipArchive.from(content);
		Wallet wallet = Wallet.empty();
		DatabaseToolsProperties props = DatabaseToolsProperties.empty();
		try (ZipInputStream zip = archive.toZipInputStream()) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				InputStream entryContent = STREAMS.uncloseable(zip);
				final String name = entry.getName();
				// Matching is exact and case-sensitive, so an entry in a subfolder is not parsed;
				// if a name occurs twice, the later entry wins.
				if (AUTO_LOGIN_WALLET.equals(name)) {
					wallet = Wallet.read(entryContent);
				} else if (DBTOOLS_PROPERTIES.equals(name)) {
					props = DatabaseToolsProperties.read(entryContent);
				} else {
					// Other entries are drained so getNextEntry starts cleanly on the next one.
					STREAMS.copy(entryContent, STREAMS.nullStream());
				}
			}
		}
		return new WalletArchive(wallet, props, archive);
	}

	public static WalletArchive read(InputStream content) throws IOException {
		return read(Clocks.defaultClock(), content);
	}

	public static WalletArchive read(Path zipPath) throws IOException {
		// Closing the file stream after read returns is fine because read has already buffered
		// everything.
		try (InputStream content = Files.inputStream(zipPath)) {
			return read(content);
		}
	}

	public static WalletArchive read(String base64EncodedBytes) throws IOException {
		// The decoder throws IllegalArgumentException when the text is not valid Base64.
		return read(Clocks.defaultClock(), STREAMS.asInputStream(Base64.getDecoder().decode(base64EncodedBytes)));
	}

	private static final IOStreams STREAMS = IOStreamsProvider.getInstance();

	/**
	 * Collects credential and property changes; setters return this for chaining, and build
	 * produces a new WalletArchive without altering the source one.
	 */
	public static class Builder {

		private final ZipArchive archive;
		private Clock clock;
		private Instant creationTime;
		private final WalletCredentials credentials;
		private final DatabaseToolsProperties.Builder props;
		private final Wallet.Builder walletBuilder;

		Builder(Wallet.Builder walletBuilder, DatabaseToolsProperties.Builder propsBuilder, ZipArchive archive) {
			this.walletBuilder = walletBuilder;
			this.props = propsBuilder;
			this.archive = archive;
			// Default credentials are DEFAULT_USER_NAME with a null password, kept when there is
			// no alias or nothing is stored under it.
			WalletCredentials credentials = WalletCredentials.credentials(DEFAULT_USER_NAME, null);
			// Builds props and wallet once here just to look up the existing service, so setters
			// start from what is already stored.
			String serviceAlias = propsBuilder.build().serviceAlias();
			if (serviceAlias != null) {
				try {
					ServiceCredentials existingCredentials = walletBuilder.build().getService(serviceAlias);
					if (existingCredentials != null) {
						// Example: with alias db_high stored in the wallet, the builder starts
						// from that entry's user and passwords, and setters overwrite single
						// fields.
						credentials = WalletCredentials.credentials(existingCredentials);
					}
				} catch (WalletException e) {
					throw new IllegalStateException(e);
				}
			}
			this.credentials = credentials;
		}

		public WalletArchive.Builder adminPassword(char[] adminPassword) {
			credentials.adminPassword(adminPassword);
			return this;
		}

		public WalletArchive.Builder adminUser(String adminUser) {
			credentials.adminUser(adminUser);
			return this;
		}

		/**
		 * Credentials are stored only when an alias is set by now, so setting passwords without
		 * any alias leaves the wallet unchanged.
		 */
		public WalletArchive build() throws IOException {
			DatabaseToolsProperties props = this.props.build();
			String serviceAlias = props.serviceAlias();
			if (serviceAlias != null) {
				walletBuilder.set(serviceAlias, credentials);
			}
			Wallet wallet = walletBuilder.build();
			Map<String, InputStream> modified = Immutables.maps().<String, InputStream>builder()
					.add(AUTO_LOGIN_WALLET, wallet.asInputStream()).add(DBTOOLS_PROPERTIES, props.asInputStream())
					.build();
			// Hands MutatedZip the original zip bytes plus replacement content for cwallet.sso and
			// dbtools.properties, then buffers its output as the new archive.
			MutatedZip modifiedArchive = new MutatedZip(this.archive.toInputStream(), modified);
			ZipArchive archive = ZipArchive.from(modifiedArchive);
			return new WalletArchive(wallet, props, archive);
		}

		public Builder clock(Clock clock) {
			this.clock = clock;
			return this;
		}

		public WalletArchive.Builder password(char[] password) {
			credentials.password(password);
			return this;
		}

		/**
		 * Does not reload credentials; the ones gathered so far are stored under the new alias at
		 * build.
		 */
		public WalletArchive.Builder serviceAlias(String serviceAlias) {
			props.serviceAlias(serviceAlias);
			return this;
		}

		public WalletArchive.Builder serviceAlias(String host, int port, String serviceName) {
			// The alias derived from host, port and service name is then used exactly like an
			// explicit one.
			String syntheticAlias = Wallet.serviceAlias(host, port, serviceName);
			return serviceAlias(syntheticAlias);
		}

		public WalletArchive.Builder userName(String userName) {
			credentials.user(userName);
			return this;
		}
	}
}
