package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A storage size in the form the database takes: a number optionally followed by K, M, G, T, P or
 * E, for example {@code 500M} or {@code 2G}. It may be absent (null), for example when storage is
 * unlimited.
 */
public class StorageSize
{
    public StorageSize(String size)
    {
        // Blank text counts as absent, and toString then gives null, so callers should test
        // isPresent before using the text.
        if (size == null || size.trim().isEmpty())
        {
            this.size = null;
        }
        else
        {
            // The text is trimmed and upper-cased before matching, so " 500m " is stored as 500M.
            String text = size.trim().toUpperCase();
            if (!PATTERN.matcher(text).matches())
            {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                        "InvalidStorage_TotalAndTempSizeRequired", "Invalid request parameters")));
            }
            this.size = text;
        }
    }

    /**
     * Tells whether a size was given.
     */
    public boolean isPresent()
    {
        return size != null;
    }

    @Override
    public String toString()
    {
        return size;
    }

    private final String size;

    /**
     * The number has 1 to 12 digits and at most one suffix letter, with no sign, space or decimal
     * point, so 1.5G is refused.
     */
    private static final Pattern PATTERN = Pattern.compile("^[0-9]{1,12}[KMGTPE]?$");
}
