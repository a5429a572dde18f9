/*
 * Keeps an entire zip in memory as a byte array read once at construction and hands out fresh
 * streams over it, so the content can be scanned any number of times. toString lists each entry's
 * name, readable size and modification time, and on a read error it appends the message instead of
 * throwing.
 */
package oracle.dbtools.common.zip;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.io.IOStreams;

public class ZipArchive {

	/**
	 * Filled once by the constructor, which consumes the whole stream; never reassigned.
	 */
	private final byte[] bytes;

	private ZipArchive(InputStream contents) throws IOException {
		bytes = STREAMS.asByteArray(contents);
	}

	public byte[] bytes() {
		try {
			// Reads the bytes back through a new stream and wraps any IOException in
			// IllegalStateException, so callers need no checked handling.
			return STREAMS.asByteArray(toInputStream());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public InputStream toInputStream() {
		return STREAMS.asInputStream(bytes);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		final int maxNameLength = 32;
		try (ZipInputStream zip = new ZipInputStream(toInputStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				String line = String.format("%1$-" + maxNameLength + "s %2$10s %3$-20s", entry.getName(),
						readableFileSize(entry.getSize()), entry.getLastModifiedTime().toInstant().toString());
				b.append(line);
				b.append('\n');
				STREAMS.copy(zip, STREAMS.nullStream());
			}
		} catch (IOException e) {
			FallbackLog.log().finest(e);
			// The lines gathered before the failure are kept, with the message appended after
			// them.
			b.append(e.getMessage());
		}
		return b.toString();
	}

	public ZipInputStream toZipInputStream() {
		return new ZipInputStream(toInputStream());
	}

	public static ZipArchive from(InputStream contents) throws IOException {
		return new ZipArchive(contents);
	}

	private static String readableFileSize(long size) {
		if (size < 0) {
			return "-";
		}
		if (size == 0) {
			return "0";
		}
		final String[] units = { "B", "kB", "MB", "GB", "TB" };
		// Example: 1536 gives a log ratio of about 1.06, so digitGroups is 1 and the text is 1.5
		// kB; 500 gives 0 and 500 B.
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	private static final IOStreams STREAMS = IOStreamsProvider.getInstance();
}
