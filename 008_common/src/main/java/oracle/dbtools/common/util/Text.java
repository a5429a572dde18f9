package oracle.dbtools.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Comparator;

import javax.servlet.ServletResponse;

/**
 * Text support.
 * <p/>
 * Manage common text operations including encoding of strings.
 * 
 */
public abstract class Text {
	/**
	 * Static utility class; the private constructor prevents instances.
	 */
	private Text() {
	}

	/**
	 * Count the occurrences of character in text.
	 * 
	 * @param text
	 *            the text to scan
	 * @param c
	 *            the character to count
	 * @return the number of occurrences of the character
	 */
	public static int occurencesOf(String text, char c) {
		int count = 0;
		// Compares UTF-16 code units, so c cannot match a supplementary character as a whole.
		for (int i = 0; i < text.length(); i++) {
			int current = text.charAt(i);
			if (current == c)
				count++;
		}
		return count;
	}

	/**
	 * Custom abbreviation support.
	 * 
	 * @param text
	 *            the string to abbreviate
	 * @param maxLength
	 *            the maximum size of the return string
	 * @return the maximum sized string, or if too big, a string that is
	 *         maxLength truncated text
	 */
	public static String abbreivate(String text, int maxLength) {
		if (text == null)
			return null;
		// Inputs under 7 are raised to 7 so the result always keeps three leading characters, the
		// "..." marker and at least one trailing character.
		if (maxLength < 7)
			maxLength = 7;
		// Trimming happens before the length test, so text that only exceeds maxLength because of
		// surrounding white space comes back whole.
		text = text.trim();
		final int length = text.length();
		if (length <= maxLength)
			return text;

		// Keeps the first three characters and the last (maxLength - 6). For maxLength 10 and
		// "abcdefghijklmnop" this gives "abc" + "..." + "mnop", 10 characters.
		StringBuilder b = new StringBuilder(maxLength);
		b.append(text.substring(0, 3));
		b.append("...");
		int remaining = maxLength - 6;
		b.append(text.substring(length - remaining, length));
		return b.toString();
	}

	/**
	 * Split comma-delimited text.
	 * <p/>
	 * This method will only return non-null arrays. If text itself is null,
	 * then a zero length array will be returned. Comma-separated words will
	 * be split and trimmed of leading and trailing white space.
	 * 
	 * @param text
	 *            text to split
	 * @return tokens extracted from text
	 */
	public static String[] commaDelimited(final String text) {
		final String delimiter = COMMA_DELIMITED;
		return delimited(text, delimiter);
	}

	/**
	 * Get the default comparator for strings.
	 * 
	 * @return the default comparator
	 */
	public static Comparator<String> comparator() {
		return STRING_COMPARATOR;
	}

	/**
	 * Get the default character set used for on-the-wire work.
	 * 
	 * @return the default character set
	 */
	public final static Charset defaultCharset() {
		return DEFAULT_CHARSET;
	}

	/**
	 * Get the name of the default character set.
	 * 
	 * @return the default character set name
	 */
	public final static String defaultEncoding() {
		return DEFAULT;
	}

	/**
	 * Escape HTML text.
	 * <p>
	 * Escape for inject into the default encoding.
	 * 
	 * @param text
	 *            the text to apply escaping
	 * @return the string with any needed escaping applied
	 */
	public static String escapeHtml(final CharSequence text) {
		if (text == null)
			return null;
		// One reusable buffer holds the current character when it needs no escaping, avoiding an
		// array allocation per character.
		final char[] unchanged = new char[1];
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			unchanged[0] = text.charAt(i);
			char[] escaped = unchanged;
			switch (text.charAt(i)) {
			case '&':
				escaped = AMPERSAND;
				break;
			case '<':
				escaped = LESS_THAN;
				break;
			case '>':
				escaped = GREATER_THAN;
				break;
			case '"':
				escaped = DOUBLE_QUOTE;
				break;
			case '\'':
				escaped = QUOTE;
				break;
			// Slash and single quote are escaped as numeric entities alongside the usual four, so
			// the result can also be placed inside quoted attribute values.
			case '/':
				escaped = SLASH;
				break;
			}
			b.append(escaped);
		}
		return b.toString();
	}

	/**
	 * Encode the string using the default character encoding.
	 * 
	 * @param text
	 *            the string to encode
	 * @return the byte array
	 */
	public static byte[] getBytes(final String text) {
		return text.getBytes(DEFAULT_CHARSET);
	}

	/**
	 * Determine if the content type is text.
	 * <p/>
	 * Make a best effort to determine if a MIME content type is textual or not.
	 * 
	 * @param contentType
	 *            the content type to inspect
	 * @return <code>true</code> if the content type is likely textual,
	 *         <code>false</code> otherwise
	 */
	public static boolean isText(final String contentType) {
		return contentType != null && (contentType.startsWith("text/") || contentType.startsWith("application/")
				&& contentType.indexOf("+xml") != -1);
	}

	/**
	 * Load text from the specified resource file converting to a String.
	 * 
	 * @param typeInPackage
	 *            the package locator
	 * @param path
	 *            the resource path relative to the package locator
	 * @return the text loaded from the path
	 * @throws IllegalStateException
	 *             if an IO exception occurs reading the stream, or if the
	 *             resource cannot be located
	 */
	public static String load(final Class<?> typeInPackage, final String path) {
		// The stream is opened in try-with-resources so it is closed even when reading fails.
		try (InputStream in = typeInPackage.getResource(path).openStream()) {
			return StreamCopy.string(in);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Mask the value for logging.
	 * <p>
	 * All but the first and last two non-padding characters are changed with
	 * one or two underscores.
	 * 
	 * @param value
	 *            the string to scrub
	 * @return value with the characters scrubbed
	 */
	public static String mask(final CharSequence value) {
		final CharSequence[] maybePadded = unpad(value);
		final CharSequence text = maybePadded[0];
		final CharSequence padding = maybePadded[1];
		final int length = text.length();

		StringBuilder b = new StringBuilder();

		// Do not leak info if the string is too short...
		switch (length) {
		case 1:
			b.append(text);
			break;
		case 2:
			b.append(text.charAt(0));
			b.append('_');
			break;
		case 3:
			b.append(text.charAt(0));
			b.append('_');
			b.append(text.charAt(2));
			break;
		case 4:
			b.append(text.subSequence(0, 2));
			b.append('_');
			b.append(text.charAt(3));
			break;
		case 5:
			b.append(text.subSequence(0, 2));
			b.append("_");
			b.append(text.subSequence(length - 2, length));
			break;
		// An empty value yields only its padding, which is itself empty here because unpad needs
		// at least 4 characters.
		case 0:
			break;
		// For "secretvalue" this gives "se__ue"; the underscore count is fixed, so the output does
		// not reveal the original length.
		default:
			b.append(text.subSequence(0, 2));
			b.append("__");
			b.append(text.subSequence(length - 2, length));
			break;
		}
		if (padding != null)
			b.append(padding);
		return b.toString();
	}

	/**
	 * Quote the value.
	 * 
	 * @param text
	 *            the text to quote
	 * @return the quoted string
	 */
	public static String quote(final String text) {
		// Only double quotes are escaped; backslashes already in the text are copied as they are.
		StringBuilder b = new StringBuilder(text.length() + 10);
		b.append("\"");
		b.append(text.replace(QUOTED, ESCAPED_QUOTED));
		b.append("\"");
		return b.toString();
	}

	/**
	 * Return a string representing the supplied text when converted to a JSON
	 * value, i.e. it will use double quotes and escape forward slashes.
	 * 
	 * @param text
	 *            the string to convert to JSON
	 * @return the text converted to a JSON format
	 */
	public static String quoteAsJSONValue(final String text) {
		StringBuilder result = new StringBuilder();
		if (text == null)
			result.append("null");
		else {
			result.append(QUOTED);
			// Backslashes must be doubled first; otherwise the backslashes added for quotes and
			// control characters would be doubled again.
			result.append(text.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("/", "\\/").replace("\b", "\\b")
					.replace("\f", "\\f").replace("\n", "\\n")
					.replace("\r", "\\r").replace("\t", "\\t"));
			result.append(QUOTED);
		}
		return result.toString();
	}

	/**
	 * Create a character reader for the specified stream.
	 * <p/>
	 * This method will use the default character set. This method never returns
	 * a null value.
	 * 
	 * @param in
	 *            the input stream
	 * @return the reader
	 */
	public static Reader reader(final InputStream in) {
		return new InputStreamReader(in, DEFAULT_CHARSET);
	}

	/**
	 * Set the character encoding if needed.
	 * 
	 * @param res
	 *            the servlet response
	 */
	public static void setCharacterEncoding(final ServletResponse res) {
		final String contentType = res.getContentType();
		// The charset is set only for textual content types; binary responses and responses with
		// no content type are left untouched.
		if (isText(contentType))
			res.setCharacterEncoding(DEFAULT);
	}

	/**
	 * Split space-delimited text.
	 * <p/>
	 * This method will always return non-null arrays. If text itself is
	 * <b>null</b>, then a zero length array will be returned. Space-delimited
	 * words will be split and trimmed of leading and trailing white space.
	 * 
	 * @param text
	 *            text to split
	 * @return tokens extracted from text
	 */
	public static String[] spaceDelimited(final String text) {
		final String delimiter = SPACE_DELIMITED;
		return delimited(text, delimiter);
	}

	/**
	 * Strip the specified suffix from the text if present.
	 * <p/>
	 * This method returns unchanged text if the text does not have the
	 * specified suffix.
	 * 
	 * @param text
	 *            the text to look for the suffix
	 * @param suffix
	 *            the suffix to strip from the text
	 * @return the text without the matched suffix (if present)
	 */
	public static String stripSuffix(final String text, final String suffix) {
		// A null text or suffix throws NullPointerException; an empty suffix leaves the text
		// unchanged.
		if (text.endsWith(suffix))
			return text.substring(0, text.length() - suffix.length());
		return text;
	}

	/**
	 * Decode the byte array using the default character encoding.
	 * 
	 * @param buffer
	 *            the buffer to decode
	 * @return the decoded string
	 */
	public static String toString(final byte[] buffer) {
		return new String(buffer, DEFAULT_CHARSET);
	}

	/**
	 * Strips runs of trimChar from both ends. The second loop stops at st, so a value made only of
	 * trimChar becomes "". Null is returned as given.
	 */
	public static String trim(String value, final char trimChar) {
		if (value == null)
			return value;
		int len = value.length();
		int st = 0;
		while ((st < len) && (value.charAt(st) == trimChar)) {
			st++;
		}
		while ((st < len) && (value.charAt(len - 1) == trimChar)) {
			len--;
		}
		// The original instance is returned when nothing was removed.
		return ((st > 0) || (len < value.length())) ? value.substring(st, len) : value;
	}

	/**
	 * Return a string that does not exceed <em>maxBytes</em> when encoded in
	 * the default character encoding.
	 * 
	 * @param text
	 *            the text potentially too large
	 * @param maxBytes
	 *            the maximum size the string should become
	 * @return the truncated string
	 */
	public static String truncate(final CharSequence text, final int maxBytes) {
		if (text == null)
			return null;
		// The output array is sized in bytes, so the encoder stops at the last whole character
		// that fits; a multi-byte character is never split. maxBytes must not be negative or the
		// allocation fails.
		final byte[] output = new byte[maxBytes];
		final ByteBuffer outBuf = ByteBuffer.wrap(output);
		final CharBuffer inBuf = CharBuffer.wrap(text.toString().toCharArray());
		// The encode result is ignored on purpose: an overflow simply means the text was cut, and
		// position() gives the bytes written so far.
		Text.defaultCharset().newEncoder().encode(inBuf, outBuf, true);
		final int length = outBuf.position();
		return new String(output, 0, length, Text.defaultCharset());
	}

	/**
	 * Convert the string to uppercase, if the string is null, null will be
	 * returned.
	 * 
	 * @param text
	 *            the string to get the upper case
	 * @return text in upper case or null
	 */
	public static String upper(final String text) {
		if (null == text)
			return null;
		return text.toUpperCase();
	}

	/**
	 * Create a writer for the specified stream.
	 * <p/>
	 * This method will use the default character set. This method never returns
	 * a null value.
	 * 
	 * @param out
	 *            the output stream
	 * @return the writer
	 */
	public static Writer writer(final OutputStream out) {
		return new OutputStreamWriter(out, DEFAULT_CHARSET);
	}

	private final static class StringComparator implements Comparator<String> {
		@Override
		public int compare(final String o1, final String o2) {
			// Natural ordering; a null argument throws NullPointerException.
			return o1.compareTo(o2);
		}
	}

	private static String[] delimited(final String text, final String delimiter) {
		String[] values = EMPTY;
		if (text != null) {
			// The -1 limit keeps trailing empty tokens, so "a,b," yields three tokens, the last
			// one empty.
			values = text.trim().split(delimiter, -1);
			// A blank input splits into one empty token; it is turned into a zero-length array so
			// that callers never see a lone "".
			if (values.length == 1 && values[0].isEmpty())
				values = EMPTY;
			// The split pattern already swallows white space around delimiters; this loop also
			// trims each token, which covers the comma case where only the outer edges of the
			// whole text were trimmed.
			for (int i = 0; i < values.length; i++)
				values[i] = values[i].trim();
		}
		return values;
	}

	private static CharSequence[] unpad(final CharSequence value) {
		final int length = value.length();
		// Only lengths that are a multiple of 4 are treated as padded, so a value like "abc=" is
		// split but "abcde=" keeps its '=' and is masked as data.
		if (length >= 4 && length % 4 == 0) {
			final int lastChar = value.charAt(length - 1);
			// A single '=' or '.' strips one character and two strip two; the stripped padding is
			// later appended after the masked part unchanged.
			if (lastChar == '=') {
				final int secondLastChar = value.charAt(length - 2);
				if (secondLastChar == '=')
					return new CharSequence[] { value.subSequence(0, length - 2), BASE64_TWO_PAD };
				return new CharSequence[] { value.subSequence(0, length - 1), BASE64_ONE_PAD };
			} else if (lastChar == '.') {
				final int secondLastChar = value.charAt(length - 2);
				if (secondLastChar == '.')
					return new CharSequence[] { value.subSequence(0, length - 2), SAFE_BASE64_TWO_PAD };
				return new CharSequence[] { value.subSequence(0, length - 1), SAFE_BASE64_ONE_PAD };
			} else
				return new CharSequence[] { value, "" };
		} else
			return new CharSequence[] { value, "" };
	}

	private final static char[] AMPERSAND = "&amp;".toCharArray();

	private final static CharSequence BASE64_ONE_PAD = "=";

	private final static CharSequence BASE64_TWO_PAD = "==";

	private final static String COMMA_DELIMITED = "\\s*,\\s*";

	private final static String DEFAULT = "UTF-8";

	private final static Charset DEFAULT_CHARSET = Charset.forName(DEFAULT);

	private final static char[] DOUBLE_QUOTE = "&quot;".toCharArray();

	private final static String[] EMPTY = new String[0];

	private final static String ESCAPED_QUOTED = "\\\"";

	private final static char[] GREATER_THAN = "&gt;".toCharArray();

	private final static char[] LESS_THAN = "&lt;".toCharArray();

	private final static char[] QUOTE = "&#x27;".toCharArray();

	private final static String QUOTED = "\"";

	private final static CharSequence SAFE_BASE64_ONE_PAD = ".";

	private final static CharSequence SAFE_BASE64_TWO_PAD = "..";

	private final static char[] SLASH = "&#x2F;".toCharArray();

	private final static String SPACE_DELIMITED = "\\s+";

	private final static StringComparator STRING_COMPARATOR = new StringComparator();
}
