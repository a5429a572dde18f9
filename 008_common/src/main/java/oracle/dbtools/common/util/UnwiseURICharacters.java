/*
 * Percent-encodes URI characters matched by a pattern and returns the input unchanged when none
 * occur. For example "a b?c d" gives "a%20b?c+d", because a space before the first '?' becomes %20
 * and one after it becomes '+'.
 */
package oracle.dbtools.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UnwiseURICharacters {

	/**
	 * Matches runs of [ \ ] ^ ` { | } ~ or space, or two or more consecutive '#'. A lone '#' is
	 * left as is, while "##" becomes "%23%23".
	 */
	private final Pattern unwiseCharacters = Pattern.compile("[\\Q[\\]^`{|}~ \\E]+|#(#)+");

	final String escape(String text) {
		// Found once up front so each space can be checked against the position of the first '?'.
		int queryDelimiter = text.indexOf('?');

		StringBuilder encoded = null;
		boolean escaped = false;

		Matcher matcher = unwiseCharacters.matcher(text);
		int lastPos = 0;
		while (matcher.find()) {
			escaped = true;
			int start = matcher.start();
			int end = matcher.end();
			// The builder is created lazily, so input with no match allocates nothing.
			if (encoded == null) {
				encoded = new StringBuilder(text.length() * 2);
			}

			encoded.append(text.substring(lastPos, start));
			lastPos = end;
			for (int i = start; i < end; i++) {
				int c = text.charAt(i);

				switch (c) {
				case '^':
					encoded.append("%5E");
					break;
				case '`':
					encoded.append("%60");
					break;
				case '[':
					encoded.append("%5B");
					break;
				case '\\':
					encoded.append("%5C");
					break;
				case ']':
					encoded.append("%5D");
					break;
				case '|':
					encoded.append("%7C");
					break;
				case '{':
					encoded.append("%7B");
					break;
				case '}':
					encoded.append("%7D");
					break;
                                case '~':
					encoded.append("%7E");
					break;
				case ' ':
					// With no '?', every space is treated as part of the path.
					boolean inPath = queryDelimiter == -1 || i < queryDelimiter;
					if (inPath) {
						encoded.append("%20");
					} else {
						encoded.append("+");
					}
					break;
				case '#':
					encoded.append("%23");
					break;
				}
			}
		}
		// Returning early also keeps the null builder from being used below.
		if (!escaped) {
			return text;
		}
		// Appends whatever follows the last match.
		if (lastPos < text.length()) {
			encoded.append(text.substring(lastPos));
		}

		return encoded.toString();
	}
}
