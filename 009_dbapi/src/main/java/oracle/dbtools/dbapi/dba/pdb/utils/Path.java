package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * A folder path on the database host, such as the place of the files of a sparse (snapshot)
 * clone; it may not hold quotes or line breaks.
 */
public class Path
{
    public Path(String path)
    {
        // Null or blank text is refused with StorageRequired. Quotes, line breaks and NUL are
        // refused with InvalidPathValue.
        this.path = ValidatedText.check(path, "StorageRequired");
    }

    @Override
    public String toString()
    {
        return path;
    }

    private final String path;
}
