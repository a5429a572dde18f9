package oracle.dbtools.common.util;

/**
 * Keeps track of the longest of the strings it is shown, for example to size a PL/SQL array
 * element.
 */
public class LongestString
{
    /**
     * Takes account of one more string; null counts as empty.
     *
     * @return this
     */
    public LongestString string(String value)
    {
        // The test is strictly greater, so on ties the first string stays. Null and "" never
        // count, so longest stays null until a non-empty string comes.
        if (value != null && value.length() > length)
        {
            length = value.length();
            longest = value;
        }
        return this;
    }

    /**
     * The length of the longest string seen, 0 when none.
     */
    public int length()
    {
        return length;
    }

    /**
     * The longest string seen, or null when none was.
     */
    public String longest()
    {
        return longest;
    }

    @Override
    public String toString()
    {
        // Gives "null" when no string has counted yet.
        return String.valueOf(longest);
    }

    private int length;

    private String longest;
}
