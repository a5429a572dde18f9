package oracle.dbtools.common.stmt;

import oracle.dbtools.common.util.AbstractIterator;

/**
 * Splits SQL or PL/SQL text into tokens so that plain text can be told apart from the parts
 * where statement separators and bind placeholders mean nothing: comments, string literals
 * (including the {@code q'[...]'} form) and, when asked for, quoted identifiers. Joining the
 * texts of all tokens in order gives back the input.
 */
public class LiteralTextFilter extends AbstractIterator<LiteralTextFilter.TextToken>
{
    /**
     * The kinds of token.
     */
    public enum TokenType
    {
        /** A {@code /* ... *&#47;} comment. */
        BLOCK_COMMENT,
        /** A {@code -- ...} comment, up to and including the end of the line. */
        LINE_COMMENT,
        /** A double quoted identifier, such as {@code "Emp Name"}. */
        QUOTED_IDENTIFIER,
        /** A string literal, such as {@code 'it''s'} or {@code q'[it's]'}. */
        QUOTED_LITERAL,
        /** Anything else. */
        TEXT
    }

    /**
     * A piece of the text and its kind.
     */
    public static final class TextToken
    {
        TextToken(final TokenType type, final CharSequence text)
        {
            this.type = type;
            this.text = text;
        }

        /**
         * The text of the token, with its delimiters.
         *
         * @return the text
         */
        public CharSequence text()
        {
            return text;
        }

        @Override
        public String toString()
        {
            return type + "[" + text + "]";
        }

        /**
         * The kind of the token.
         *
         * @return the kind
         */
        public TokenType type()
        {
            return type;
        }

        private final CharSequence text;
        private final TokenType type;
    }

    /**
     * Tokenizes text, leaving quoted identifiers inside the text tokens.
     *
     * @param text the text
     */
    public LiteralTextFilter(final CharSequence text)
    {
        this(text, false);
    }

    /**
     * Tokenizes text.
     *
     * @param text the text
     * @param identifiers whether quoted identifiers are tokens of their own
     */
    public LiteralTextFilter(final CharSequence text, final boolean identifiers)
    {
        // Null text is treated as empty, so no tokens are produced.
        this.text = text == null ? "" : text.toString();
        this.identifiers = identifiers;
    }

    @Override
    protected TextToken advance()
    {
        final int length = text.length();
        if (position >= length)
        {
            // Past the end of the text there is no token, so null is returned.
            return null;
        }
        final int start = position;
        final TokenType special = specialAt(start);
        if (special != null)
        {
            position = endOf(special, start);
            return new TextToken(special, text.subSequence(start, position));
        }
        // The start position is never special, so a text token always has at least one character.
        // It stops where the next special token begins: "a--b" gives TEXT "a" and then
        // LINE_COMMENT "--b".
        int end = start + 1;
        while (end < length && specialAt(end) == null)
        {
            end++;
        }
        position = end;
        return new TextToken(TokenType.TEXT, text.subSequence(start, end));
    }

    /**
     * The kind of special token starting at the given position, or null for plain text.
     */
    private TokenType specialAt(final int i)
    {
        final char c = text.charAt(i);
        // 0 stands for "no next character" and matches none of the characters tested below.
        final char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
        if (c == '/' && next == '*')
        {
            return TokenType.BLOCK_COMMENT;
        }
        if (c == '-' && next == '-')
        {
            return TokenType.LINE_COMMENT;
        }
        if (c == '\'')
        {
            return TokenType.QUOTED_LITERAL;
        }
        // q starts an alternative-quoted literal only when it does not end an identifier. In
        // abcq'x' the q stays text, and the literal starts at the quote.
        if ((c == 'q' || c == 'Q') && next == '\'' && !isIdentifierPart(i - 1))
        {
            return TokenType.QUOTED_LITERAL;
        }
        // This is the national form nq'...'. A plain n'...' gets no special case: the n stays text
        // and the literal starts at the quote, which gives the same boundaries.
        if ((c == 'n' || c == 'N') && (next == 'q' || next == 'Q') && i + 2 < text.length()
                && text.charAt(i + 2) == '\'' && !isIdentifierPart(i - 1))
        {
            return TokenType.QUOTED_LITERAL;
        }
        if (identifiers && c == '"')
        {
            return TokenType.QUOTED_IDENTIFIER;
        }
        return null;
    }

    /**
     * The position just after the special token starting at the given position; an unterminated
     * token runs to the end of the text.
     */
    private int endOf(final TokenType type, final int start)
    {
        final int length = text.length();
        switch (type)
        {
        case BLOCK_COMMENT:
        {
            final int end = text.indexOf("*/", start + 2);
            return end == -1 ? length : end + 2;
        }
        case LINE_COMMENT:
        {
            final int end = text.indexOf('\n', start + 2);
            // The newline belongs to the comment. With \r\n line ends, the \r is inside it too.
            return end == -1 ? length : end + 1;
        }
        case QUOTED_IDENTIFIER:
        {
            final int end = text.indexOf('"', start + 1);
            return end == -1 ? length : end + 1;
        }
        default:
            return endOfLiteral(start);
        }
    }

    private int endOfLiteral(final int start)
    {
        final int length = text.length();
        int quote = start;
        // The start is a q, an n or the quote itself, and specialAt has already seen the quote
        // within two positions, so this loop stops there.
        while (text.charAt(quote) != '\'')
        {
            quote++;
        }
        // The literal is alternative-quoted when a q or nq prefix came before the quote.
        final boolean alternative = quote > start;
        // If the quote is the last character, there is no delimiter, and the plain scan below
        // returns the text length.
        if (alternative && quote + 1 < length)
        {
            // q'<open> ... <close>' where the closing delimiter matches the opening one
            final char open = text.charAt(quote + 1);
            final char close = closing(open);
            // The search begins after the opening delimiter, so q'[it's]' ends after "]'" and its
            // inner quote stays inside the literal.
            for (int i = quote + 2; i + 1 < length; i++)
            {
                if (text.charAt(i) == close && text.charAt(i + 1) == '\'')
                {
                    return i + 2;
                }
            }
            return length;
        }
        int i = quote + 1;
        while (i < length)
        {
            if (text.charAt(i) == '\'')
            {
                // A doubled quote is an escaped quote, so 'it''s' is a single token.
                if (i + 1 < length && text.charAt(i + 1) == '\'')
                {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return length;
    }

    private static char closing(final char open)
    {
        switch (open)
        {
        case '[':
            return ']';
        case '{':
            return '}';
        case '(':
            return ')';
        case '<':
            return '>';
        default:
            // Any other delimiter closes with itself, as in q'!text!'.
            return open;
        }
    }

    private boolean isIdentifierPart(final int i)
    {
        if (i < 0)
        {
            return false;
        }
        final char c = text.charAt(i);
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private final boolean identifiers;
    private int position;
    private final String text;
}
