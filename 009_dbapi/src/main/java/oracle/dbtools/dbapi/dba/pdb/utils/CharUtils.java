package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * Conversions of the character arrays that hold request properties.
 */
public final class CharUtils
{
    private CharUtils()
    {
    }

    /**
     * The characters as a string, or null for null.
     */
    public static String chrAtoString(char[] chars)
    {
        // Null passes through, so a missing property stays null.
        return chars == null ? null : new String(chars);
    }
}
