package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request to plug in a pluggable database.
 */
public interface PlugPDBHandler extends PDBHandler
{
}
