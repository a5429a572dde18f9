package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * A file path on the database host, such as a keystore export file; it may not hold quotes or line
 * breaks.
 */
public class Filename
{
    public Filename(String fileName)
    {
        // Checked on construction, so every instance can be placed inside a string literal.
        this.fileName = ValidatedText.check(fileName, "StorageRequired");
    }

    @Override
    public String toString()
    {
        return fileName;
    }

    private final String fileName;
}
