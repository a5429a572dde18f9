/*
 * Reads or rewrites the config.dir context parameter in WEB-INF/web.xml of the deployment at the
 * injected path, which may be a packed archive or an unpacked folder. With no argument, the
 * configdir command reads the value through configDir, which picks readWarFile or readFolder by
 * the kind of path, and logs either the value or a not-set message. With an argument, it logs the
 * change and calls modify, which reads the path as a zip archive. content builds the new web.xml,
 * modified wraps the archive with it, and modify streams the result back over the same path. asMap
 * exposes the value read under the key config.dir.
 */
package oracle.dbtools.cmdline;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command(
	name = "configdir",
	description = @TranslatableText(type = CommandMessages.class, id = "MODIFYCONFIGDIR"),
	arguments =
								@Argument(
									name = "configdir",
									type = String[].class,
									description = @TranslatableText(type = CommandMessages.class,
										id = "CONFIGDIR_DESCRIPTION", arguments = "Oracle REST Data Services")))
public class ModifyConfigDir implements CommandProvider {

	private final Log log;
	// Path of the deployment, injected under the name war; it may be a file or a folder, and
	// modify writes the rewritten archive back to this same path.
	private final Path war;

	@Inject
	ModifyConfigDir(Log log, @Named("war") Path war) {
		this.log = log;
		this.war = war;
	}

	// Returns a one-entry map of config.dir to the current value, or an empty map when web.xml
	// yields no value; errors while reading web.xml propagate as IOException.
	public Map<String, String> asMap() throws IOException {
		String configDir = configDir(this.war);
		if (configDir == null) {
			return Maps.empty();
		}
		return Maps.toMap("config.dir", configDir);
	}

	// Chooses the reader by what the path is on disk; if the path does not exist, toRealPath in
	// the throw line fails first with an IOException.
	private String configDir(Path war) throws IOException {
		if (Files.isRegularFile(war)) {
			return readWarFile(war);
		} else if (Files.isDirectory(war)) {
			return readFolder(war);
		}
		throw new IllegalArgumentException(war.toRealPath().toString());

	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// The argument is declared as String[]; only its first element is used, so extra values
		// are ignored.
		String[] configDir = (String[]) values.get("configdir");
		// A null or empty array means read-only mode: the value is looked up and logged, with
		// NOCONFIGDIR when none is found.
		if (NullOrEmpty.nullOrEmpty(configDir)) {
			String location = configDir(this.war);

			if (NullOrEmpty.nullOrEmpty(location)) {
				this.log.info(CommandMessages.format("NOCONFIGDIR"));
			} else {
				this.log.info(CommandMessages.format("GETCONFIGDIR", location));
			}
		} else {
			// toRealPath fails with an IOException here, before anything is changed, if the path
			// does not exist.
			this.log.info(CommandMessages.format("SETCONFIGDIR", configDir[0], this.war.toRealPath().toString()));
			modify(configDir[0]);
		}
	}

	// Does nothing when the path does not exist. Otherwise it builds the rewritten archive stream
	// first and only then opens the output on the same path, so the replacement web.xml is already
	// computed before the file is opened for writing. Both streams are closed in the finally block
	// even when copying throws.
	public void modify(String configDir) throws IOException, FileNotFoundException {
		if (oracle.dbtools.common.util.Files.exists(this.war)) {
			InputStream modified = null;
			OutputStream out = null;
			try {
				modified = modified(this.war, configDir);
				System.gc();
				out = oracle.dbtools.common.util.Files.outputStream(this.war);
				StreamCopy.drain(modified, out);
			} finally {
				Closeables.close(new Object[] { modified, out });
			}
		}
	}

	// Builds the replacement web.xml first, which fails early if the archive has no web.xml or no
	// config.dir parameter. It then opens a buffered stream over the whole archive and hands both
	// to MutatedZip with the entry name to swap.
	private InputStream modified(Path war, String configDir) throws IOException, FileNotFoundException {
		InputStream zip = null;

		InputStream content = null;
		InputStream modified = null;
		try {
			content = content(war, configDir);

			zip = new BufferedInputStream(oracle.dbtools.common.util.Files.inputStream(war), 8192);

			return new MutatedZip(zip, "WEB-INF/web.xml", content);
		} finally {
			Closeables.close(new Object[] { zip, content });
		}
	}

	// Reads WEB-INF/web.xml from the archive and passes it to WebXml.setConfigDir. The entry is
	// labelled with the real path plus !/WEB-INF/web.xml, for example
	// /opt/app.war!/WEB-INF/web.xml, so error messages point inside the archive. Any failure is
	// rewrapped as an IOException, including an exception that was already an IOException.
	private static InputStream content(Path war, String configDir) throws IOException {
		ZipFile zip = null;
		InputStream content = null;
		try {
			zip = new ZipFile(war.toFile());

			ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
			if (entry == null) {
				throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", new Object[] { "WEB-INF/web.xml" }));
			}

			content = zip.getInputStream(entry);
			return WebXml.setConfigDir(war.toRealPath().toString() + "!/WEB-INF/web.xml", content, configDir);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Closeables.close(new Object[] { content, zip });
		}
	}

	// Reads web.xml from an unpacked folder at war/WEB-INF/web.xml; a missing file raises the
	// WEBXMLNOTFOUND message, which the catch wraps into IOException like every other error.
	private static String readFolder(Path war) throws IOException {

		InputStream content = null;
		try {
			Path webXml = war.resolve("WEB-INF/web.xml");
			if (!Files.exists(webXml)) {
				throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND",
					new Object[] { "WEB-INF/web.xml" }));
			}
			content = Files.newInputStream(webXml);
			return WebXml.getConfigDir(content);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Closeables.close(content);
		}
	}

	// Same lookup as readFolder but through the archive's zip entry; both return null when
	// config.dir is absent or empty, which asMap and execute treat as not configured.
	private static String readWarFile(Path war) throws IOException {
		ZipFile zip = null;
		InputStream content = null;
		try {
			zip = new ZipFile(war.toFile());

			ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
			if (entry == null) {
				throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND",
					new Object[] { "WEB-INF/web.xml" }));
			}

			content = zip.getInputStream(entry);
			return WebXml.getConfigDir(content);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Closeables.close(new Object[] { content, zip });
		}
	}
}
