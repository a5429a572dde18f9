package oracle.dbtools.raptor.utils;

import java.util.Locale;

/**
 * Helpers for database type names.
 */
public final class DataTypesUtil
{
    private DataTypesUtil()
    {
    }

    /**
     * The canonical form of a type name: upper case, single spaces, without size or precision, so
     * {@code "timestamp(6) with time zone"} becomes {@code TIMESTAMP WITH TIME ZONE}.
     *
     * @param dataType the type name, may be null
     * @return the canonical name, or null
     */
    public static String reformatDataTypeString(final String dataType)
    {
        if (dataType == null)
        {
            return null;
        }
        // Parenthesized parts are replaced by a space rather than removed, so words stay apart.
        // "interval day(2) to second(6)" gives INTERVAL DAY TO SECOND. Locale.ROOT keeps the
        // upper-casing independent of the default locale.
        return dataType.replaceAll("\\([^)]*\\)", " ").trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }
}
