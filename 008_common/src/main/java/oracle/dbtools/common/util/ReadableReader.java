package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Reader that delegates all reads to a wrapped Readable.
 */
public final class ReadableReader extends Reader {

	/**
	 * Wraps the supplied Readable.
	 * 
	 * @param readable
	 *            Readable that will be delegated to.
	 */
	private ReadableReader(Readable readable) {
		this.target = readable;
	}

	
	/**
	 * Only closes the target when it is AutoCloseable. Checked exceptions other than IOException
	 * are wrapped so that the Reader contract still holds.
	 */
	public void close() throws IOException {
		if (target instanceof AutoCloseable) {
			try {
				((AutoCloseable) target).close();
			} catch (IOException e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	public int read(char[] buffer, int offset, int length) throws IOException {
		// The wrapped buffer's position starts at offset, so the Readable writes directly into the
		// caller's array. It returns -1 at end of input.
		CharBuffer buf = CharBuffer.wrap(buffer,offset,length);
		int count = target.read(buf);
		return count;
	}

	public static ReadableReader asReader(Readable readable) {
		return new ReadableReader(readable);
	}

	private final Readable target;

}
