package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * What happens to the data files of a pluggable database that is dropped.
 */
public enum DatafileAction
{
    /** The data files stay on disk, so the database can be plugged in again. */
    KEEP("KEEP DATAFILES"),
    /** The data files are deleted. */
    INCLUDING("INCLUDING DATAFILES");

    /**
     * The short constant name, such as INCLUDING, is kept apart from the full clause that goes
     * into the statement.
     */
    DatafileAction(String clause)
    {
        this.clause = clause;
    }

    /**
     * The clause of the DROP PLUGGABLE DATABASE statement.
     */
    public String clause()
    {
        return clause;
    }

    private final String clause;
}
