/*
 * Loads per-status HTML error templates from a configured folder. The constructor keeps the folder
 * only if it exists, is a directory and is readable; each failed check is logged at severe, and
 * otherwise lookups are disabled. template reads the file named after the status, such as 404.html
 * for 404, and parses it.
 */
package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.logging.Log;

class ExternalErrorPages {
	ExternalErrorPages(Log log, File folder) {
		this.log = log;
		if(folder == null) {
			errorFolder = null;
		} else {
			// All three checks run even after one fails, so every problem is logged.
			boolean valid = true;
			try {
				if(!folder.exists()) {
					log.severe("The external error folder does not exist: " + folder.getCanonicalPath());
					valid = false;
				}
				if(!folder.isDirectory()) {
					log.severe("The external error folder is not actually a folder: " + folder.getCanonicalPath());
					valid = false;
				}
				if(!folder.canRead()) {
					log.severe("The external error folder is not accessible: " + folder.getCanonicalPath());
					valid = false;
				}
			} catch(Throwable t) {
				log.severe("Could not configure external path: " + folder.getAbsolutePath());
				log.severe(t);
				valid = false;
			}
			if(valid)
				errorFolder = folder;
			else
				errorFolder = null;
		}
	}
	
	/**
	 * Returns null when there is no valid folder, when the file for the status does not exist, or
	 * when reading it throws an IOException, which is logged.
	 */
	Template template(int status, LocalePreference localePreference) {
		Template template = null;
		if(errorFolder != null) {
			String name = ERROR_TEMPLATE.encode("status", Integer.toString(status));
			File file = Files.file(errorFolder, name);
			if(file.exists()) {
				InputStream in = null;
				try {
					in = Files.inputStream(file);
					final String text = StreamCopy.string(in);
					return new Template(text);
				} catch(IOException e) {
					log.severe(e);
				} finally {
					// The stream is closed whether the read succeeds or fails.
					Closeables.close(in);
				}
			}
		}
		return template;
	}
	
	private final File errorFolder;
	private final Log log;
	private static final Template ERROR_TEMPLATE = new Template("{status}.html");
}
