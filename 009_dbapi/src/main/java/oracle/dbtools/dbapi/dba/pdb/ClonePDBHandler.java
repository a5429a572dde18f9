package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request to clone a pluggable database.
 */
public interface ClonePDBHandler extends PDBHandler
{
}
