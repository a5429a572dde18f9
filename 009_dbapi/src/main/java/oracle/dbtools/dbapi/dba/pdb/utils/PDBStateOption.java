package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * How a pluggable database is opened or closed. The request text may use spaces for the
 * underscores, for example {@code READ WRITE}.
 */
public enum PDBStateOption
{
    /** Opened in its default mode or closed normally. */
    NORMAL(true, true, ""),
    /**
     * The following options are open-only, so appliesTo gives false for CLOSE.
     */
    READ_WRITE(true, false, "READ WRITE"),
    READ_ONLY(true, false, "READ ONLY"),
    RESTRICTED(true, false, "RESTRICTED"),
    UPGRADE(true, false, "UPGRADE"),
    /** Closed and opened again. */
    FORCE(true, false, "FORCE"),
    /**
     * These options are close-only. NORMAL is the one option valid for both states.
     */
    IMMEDIATE(false, true, "IMMEDIATE"),
    ABORT(false, true, "ABORT");

    PDBStateOption(boolean open, boolean close, String clause)
    {
        this.open = open;
        this.close = close;
        this.clause = clause;
    }

    /**
     * Tells whether the option applies to the state.
     */
    public boolean appliesTo(PDBState state)
    {
        // The close flag answers for every state that is not OPEN.
        return state == PDBState.OPEN ? open : close;
    }

    /**
     * The option's text in the ALTER PLUGGABLE DATABASE statement, empty for NORMAL.
     */
    public String clause()
    {
        return clause;
    }

    private final String clause;

    private final boolean close;

    private final boolean open;
}
