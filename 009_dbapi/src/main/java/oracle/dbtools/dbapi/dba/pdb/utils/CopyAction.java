package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * What happens to the data files of an unplugged database that is plugged in.
 */
public enum CopyAction
{
    /** The files are used where they are. */
    NOCOPY,
    /** The files are copied to the new location. */
    COPY,
    /** The files are moved to the new location. */
    MOVE;

    /**
     * The clause of the CREATE PLUGGABLE DATABASE statement.
     */
    public String clause()
    {
        // The constant names are the SQL keywords themselves, so renaming a constant changes the
        // generated statement.
        return name();
    }
}
