/*
 * Copies a named file into a servlet response body and closes both streams whether or not the copy
 * succeeds.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;

public class FileUtil {
	public static void streamFile(String fileName, HttpServletResponse resp) throws IOException {
		// Both streams start as null so the finally block can close whichever ones were actually
		// opened.
		OutputStream os = null;
		InputStream is = null;
        try {
		    is = Files.inputStream(Files.file(fileName));
		    os = resp.getOutputStream();
		    StreamCopy.drain(is,os);
        } finally {
            Closeables.close(new Object[]{is,os});
        }
	}

}
