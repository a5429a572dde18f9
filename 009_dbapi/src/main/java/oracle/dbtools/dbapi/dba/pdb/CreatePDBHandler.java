package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request to create a pluggable database.
 */
public interface CreatePDBHandler extends PDBHandler
{
}
