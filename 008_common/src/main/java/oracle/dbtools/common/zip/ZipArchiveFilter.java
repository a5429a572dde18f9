/*
 * Callback that returns the content to use for one zip entry.
 */
package oracle.dbtools.common.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public interface ZipArchiveFilter {

	InputStream filterEntry(ZipEntry entry, InputStream content) throws IOException;
}
