package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * Checks text that is put inside a quoted SQL literal: it must not be empty and must not hold a
 * quote or a line break.
 */
final class ValidatedText
{
    private ValidatedText()
    {
    }

    /**
     * @param text the value
     * @param requiredKey the message key used when the value is missing
     * @return the value
     * @throws BadRequestException when it is missing or holds a forbidden character
     */
    static String check(String text, String requiredKey)
    {
        // A missing value uses the caller's message key. A forbidden character always uses
        // InvalidPathValue, whatever key is passed.
        if (text == null || text.trim().isEmpty())
        {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, requiredKey, "Invalid request parameters")));
        }
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A quote would end the SQL literal and a line break would split the statement text.
            // NUL is refused as well.
            if (c == '\'' || c == '"' || c == '\n' || c == '\r' || c == '\0')
            {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidPathValue",
                        "Invalid request parameters")));
            }
        }
        // The value is returned untrimmed; callers trim it if they need to.
        return text;
    }
}
