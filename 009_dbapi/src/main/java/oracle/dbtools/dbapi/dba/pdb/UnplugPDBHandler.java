package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request to unplug a pluggable database.
 */
public interface UnplugPDBHandler extends PDBHandler
{
}
