/*
 * Turns on client-certificate login in the web.xml packed inside the archive at the injected path,
 * for the oam-config command, which declares no arguments. execute calls modify, which builds the
 * replacement web.xml through content and WebXml.setClientCertLogin and wraps the archive with it
 * in modified. modify then writes the result back over the same path and logs its absolute path.
 * The steps match the config.dir rewrite, differing only in the edit applied to web.xml.
 */
package oracle.dbtools.cmdline;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command(
	name = "oam-config",
	description = @TranslatableText(type = CommandMessages.class, id = "OAM_CONFIG"))
public class OAMIdentityAsserterConfig implements CommandProvider {

	private final Log log;
	private final Path war;

	@Inject
	OAMIdentityAsserterConfig(Log log, @Named("war") Path war) {
		this.log = log;
		this.war = war;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		modify(this.war);
	}

	/**
	 * A missing path is skipped with no log line. The success message is logged only after the
	 * streams are closed, so it is not reached if building or copying throws.
	 */
	private void modify(Path war) throws IOException {
		if (Files.exists(war)) {
			InputStream modified = null;
			OutputStream out = null;
			try {
				modified = modified(war);
				System.gc();
				out = Files.outputStream(war);
				StreamCopy.drain(modified, out);
			} finally {
				Closeables.close(new Object[] { modified, out });
			}
			log.info(CommandMessages.format("OAM_CONFIGURED", new Object[] { war.toAbsolutePath().toString() }));

		}
	}

	/**
	 * The new web.xml is built before the archive input is opened, so a missing entry or missing
	 * web-app element fails before the source stream exists.
	 */
	private InputStream modified(Path war) throws IOException, FileNotFoundException {
		InputStream zip = null;

		InputStream content = null;
		InputStream modified = null;
		try {
			content = content(war);

			zip = new BufferedInputStream(Files.inputStream(war), 8192);

			return new MutatedZip(zip, "WEB-INF/web.xml", content);
		} finally {
			Closeables.close(new Object[] { zip, content });
		}
	}

	/**
	 * Labels errors with the absolute path, which, unlike toRealPath, does not resolve symbolic
	 * links. Every failure, including a missing web.xml entry, is rethrown as IOException.
	 */
	private static InputStream content(Path war) throws IOException {
		ZipFile zip = null;
		InputStream content = null;
		try {
			zip = new ZipFile(war.toFile());

			ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
			if (entry == null) {
				throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", new Object[] { "WEB-INF/web.xml" }));
			}

			content = zip.getInputStream(entry);
			return WebXml.setClientCertLogin(war.toAbsolutePath().toString() + "!/WEB-INF/web.xml", content);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Closeables.close(new Object[] { content, zip });
		}
	}
}
