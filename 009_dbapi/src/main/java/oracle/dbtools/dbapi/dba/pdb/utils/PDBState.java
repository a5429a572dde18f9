package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * The states a pluggable database can be put in.
 */
public enum PDBState
{
    /**
     * Any state other than OPEN is treated as CLOSE by PDBStateOption.appliesTo.
     */
    OPEN, CLOSE
}
