package oracle.dbtools.common.headers;

/**
 * An HTTP quoted-string ({@code "text"} with backslash escapes), or a plain token.
 */
public final class QuotedStringValue
{
    private QuotedStringValue(final CharSequence content)
    {
        this.content = content;
    }

    /**
     * The text without quotes and escapes.
     */
    public CharSequence content()
    {
        return content;
    }

    /**
     * The quoted form of the content.
     */
    @Override
    public String toString()
    {
        return encode(content);
    }

    /**
     * Removes the quotes and escapes of a quoted-string; text that does not start with a quote is
     * taken as it stands. For example {@code "a\"b"} gives {@code a"b}.
     */
    public static QuotedStringValue decode(final CharSequence text)
    {
        if (text == null)
        {
            // Null content is kept as null; encoding it gives an empty quoted string.
            return new QuotedStringValue(null);
        }
        final int length = text.length();
        if (length == 0 || text.charAt(0) != '"')
        {
            // Text without a leading quote is a token, which has no escapes, so it is taken whole.
            return new QuotedStringValue(text.toString());
        }
        final StringBuilder content = new StringBuilder(length);
        for (int i = 1; i < length; ++i)
        {
            final char c = text.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as it stands.
            // For example, "a\ gives a\.
            if (c == '\\' && i + 1 < length)
            {
                content.append(text.charAt(++i));
            }
            else if (c == '"')
            {
                // Text after the closing quote is ignored. Without a closing quote, the rest of
                // the text is the content.
                break;
            }
            else
            {
                content.append(c);
            }
        }
        return new QuotedStringValue(content.toString());
    }

    /**
     * Quotes the text, escaping quotes and backslashes.
     */
    public static String encode(final CharSequence text)
    {
        if (text == null)
        {
            return "\"\"";
        }
        // The extra 2 leaves room for the two enclosing quotes.
        final StringBuilder quoted = new StringBuilder(text.length() + 2);
        quoted.append('"');
        for (int i = 0; i < text.length(); ++i)
        {
            final char c = text.charAt(i);
            if (c == '"' || c == '\\')
            {
                // Only quotes and backslashes are escaped; every other character, control
                // characters included, is copied as it stands.
                quoted.append('\\');
            }
            quoted.append(c);
        }
        quoted.append('"');
        return quoted.toString();
    }

    private final CharSequence content;
}
