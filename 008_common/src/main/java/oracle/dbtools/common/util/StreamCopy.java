package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import oracle.dbtools.plugin.api.io.IOStreams;

public class StreamCopy {

	/**
	 * Reads from the InputStream and writes to the OutputStream.
	 * 
	 * @param is
	 *            the InputStream that will be read
	 * @param os
	 *            the OutputStream that will be written.
	 * @return the number of bytes written
	 * 
	 */
	public static long drain(InputStream is, OutputStream os) throws IOException{
		return STREAMS.copy(is, os);
	}
	
	/**
	 * Reads from the Readable and writes to the Appendable.
	 * 
	 * @param from
	 *            the Readable that will be read
	 * @param to
	 *            the Appendable that will be written.
	 * @return the number of characters written
	 * 
	 */
	public static long drain(Readable from, Appendable to) throws IOException{
		return STREAMS.copy(from, to);
	}
	
	
	/**
	 * Reads from the ReadableByteChannel and writes to the WritableByteChannel.
	 * 
	 * @param source
	 *            the ReadableByteChannel that will be read.
	 * @param destination
	 *            the WritableByteChannel that will be written.
	 * @throws IOException
	 */
	public static long drain(ReadableByteChannel source, WritableByteChannel destination) throws IOException{
		return STREAMS.copy(source, destination);
	}

	/**
	 * Returns an empty InputStream.
	 * 
	 * @return empty InputStream
	 */
	public static InputStream emptyStream() {
		return STREAMS.emptyStream();
	}

	/**
	 * Returns whether the given stream is an empty stream.
	 * 
	 * @param stream
	 *            InputStream in question
	 * @return true if the stream is empty, otherwise false.
	 */
	public static boolean isEmptyStream(InputStream stream) {
		return STREAMS.isEmptyStream(stream);
	}

	/**
	 * Reads an InputStream into a String. The InputStream is closed.
	 * 
	 * @param is
	 *            the InputStream to read from
	 * 
	 * @return the String
	 */
	public static String string(InputStream is) throws IOException{
		// The stream is closed even when reading fails, so callers must not reuse it afterwards.
		try {
			return STREAMS.asString(is);
		} finally {
			Closeables.close(is);
		}
	}
	/**
	 * Returns a Readable as a string. The Readable is closed.
	 * @param r
	 *            the Readable to read from
	 * 
	 * @return the String
	 */
	public static String string(Readable r) throws IOException{
		// As with streams, r is always closed afterwards, including when asString throws.
		try {
			return STREAMS.asString(r);
		} finally {
			Closeables.close(r);
		}
	}
	/**
	 * Given a CharSequence, return an InputStream for that CharSequence.
	 * 
	 * @param input
	 * @throws IOException 
	 */
	public static InputStream toInputStream(CharSequence input) throws IOException {
		return STREAMS.asInputStream(input);
	}
	
	/**
	 * Given an existing instance of an InputStream, return a stream wrapper that will ignore close requests.
	 * 
	 * @param in
	 * @return InputStream.
	 */
	public static InputStream uncloseable(InputStream in) {
		return STREAMS.uncloseable(in);
	}

	/**
	 * Every method delegates to this one shared instance, obtained once when the class is
	 * initialized. Copy, empty-stream and encoding behaviour therefore all come from that
	 * provider.
	 */
	private static final IOStreams STREAMS = IOStreamsProvider.getInstance();
}
