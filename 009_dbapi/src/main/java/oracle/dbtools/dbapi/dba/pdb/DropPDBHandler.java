package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request to drop a pluggable database.
 */
public interface DropPDBHandler extends PDBHandler
{
}
