/*
 * Converts text to and from percent encoding over UTF-8 bytes. encode turns the text into UTF-8
 * bytes and writes each unreserved byte as its character and every other byte as an upper-case %XY
 * escape. decode gathers each run of adjacent escapes into one byte buffer and decodes it as UTF-8
 * at once, so a character spread over several escapes comes back whole. Both return null for null.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent encoding of text as UTF-8, per RFC 3986: everything but the unreserved characters
 * ({@code A-Z a-z 0-9 - . _ ~}) is escaped, and a space becomes {@code %20}.
 */
public final class URLEncoding
{
    private URLEncoding()
    {
    }

    /**
     * Decodes {@code %XX} escapes (as UTF-8); other characters, including '+', are kept. A
     * malformed escape is kept as it is.
     */
    public static String decode(final String text)
    {
        // Without any '%' nothing can change, so the same string is returned.
        if (text == null || text.indexOf('%') < 0)
        {
            return text;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final StringBuilder b = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length())
        {
            final char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text, i + 1) && isHex(text, i + 2))
            {
                bytes.reset();
                // For example "%C3%A9" puts bytes C3 and A9 in the buffer, which then decode
                // together to 'é'.
                while (i + 2 < text.length() && text.charAt(i) == '%' && isHex(text, i + 1) && isHex(text, i + 2))
                {
                    bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                // Bytes that are not valid UTF-8 become U+FFFD replacement characters rather than
                // an error.
                b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
            else
            {
                b.append(c);
                i++;
            }
        }
        return b.toString();
    }

    public static String encode(final String text)
    {
        if (text == null)
        {
            return null;
        }
        final StringBuilder b = new StringBuilder(text.length());
        for (final byte x : text.getBytes(StandardCharsets.UTF_8))
        {
            // A Java byte is signed, so the mask gives 0 to 255; byte -61 becomes 195, written as
            // %C3.
            final int c = x & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == '~')
            {
                b.append((char) c);
            }
            else
            {
                b.append('%');
                // forDigit gives lower-case letters, hence the upper-casing; a space, 32, becomes
                // %20.
                b.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                b.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return b.toString();
    }

    private static boolean isHex(final String text, final int index)
    {
        // An index past the end counts as not hex, so callers may test positions beyond the
        // string.
        return index < text.length() && Character.digit(text.charAt(index), 16) >= 0;
    }
}
