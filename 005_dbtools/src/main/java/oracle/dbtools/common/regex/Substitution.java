package oracle.dbtools.common.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One rewriting rule for SQL text: every match of a regular expression is replaced. Matching
 * ignores case, as SQL keywords and identifiers do, and a pattern that begins or ends with a word
 * character only matches whole words, so a rule for {@code dual} leaves {@code individual} alone.
 */
public final class Substitution
{
    /**
     * Creates the rule.
     *
     * @param regex the regular expression to look for
     * @param replacement the replacement text, taken literally
     */
    public Substitution(final String regex, final String replacement)
    {
        this.regex = regex;
        this.replacement = replacement;
        // Compiled once here, so a malformed regex fails at construction with
        // PatternSyntaxException and not on first use.
        this.pattern = Pattern.compile(bounded(regex), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Applies the rule.
     *
     * @param text the text, may be null
     * @return the text with every match replaced
     */
    public String apply(final String text)
    {
        if (text == null)
        {
            return null;
        }
        // quoteReplacement makes $ and \ literal, so a replacement of "$1" is inserted as those
        // two characters.
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    @Override
    public String toString()
    {
        return regex + " -> " + replacement;
    }

    private static String bounded(final String regex)
    {
        final StringBuilder b = new StringBuilder();
        // An empty regex gets no boundaries at either end.
        if (!regex.isEmpty() && isWordCharacter(regex.charAt(0)))
        {
            b.append(NOT_AFTER_WORD);
        }
        // The non-capturing group bounds an alternation such as "a|b" as a whole and leaves the
        // regex's own group numbers unchanged.
        b.append("(?:").append(regex).append(')');
        // A final letter after a backslash is an escape such as \d, not a literal word character,
        // so no trailing boundary is added.
        if (!regex.isEmpty() && isWordCharacter(regex.charAt(regex.length() - 1))
                && (regex.length() < 2 || regex.charAt(regex.length() - 2) != '\\'))
        {
            b.append(NOT_BEFORE_WORD);
        }
        return b.toString();
    }

    private static boolean isWordCharacter(final char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * $ and # count as word characters, as they do in SQL identifiers and in isWordCharacter.
     */
    private static final String NOT_AFTER_WORD = "(?<![\\w$#])";
    private static final String NOT_BEFORE_WORD = "(?![\\w$#])";

    private final Pattern pattern;
    private final String regex;
    private final String replacement;
}
