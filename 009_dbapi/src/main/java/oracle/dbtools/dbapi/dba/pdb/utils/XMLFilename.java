package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * The path on the database host of the XML manifest (or {@code .pdb} archive) of an unplugged
 * database; it must end in {@code .xml} or {@code .pdb} and may not hold quotes or line breaks.
 */
public class XMLFilename
{
    public XMLFilename(String fileName)
    {
        String checked = ValidatedText.check(fileName, "XMLFilenameRequired");
        // The suffix test ignores case and surrounding blanks, so " a.XML " passes.
        String lower = checked.trim().toLowerCase();
        if (!lower.endsWith(".xml") && !lower.endsWith(".pdb"))
        {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "XMLFilenameInvalid",
                    "Invalid request parameters")));
        }
        // The name is stored trimmed, unlike Path, which keeps the text as given.
        this.fileName = checked.trim();
    }

    @Override
    public String toString()
    {
        return fileName;
    }

    private final String fileName;
}
