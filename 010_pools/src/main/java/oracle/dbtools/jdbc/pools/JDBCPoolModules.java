package oracle.dbtools.jdbc.pools;

import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * The REST modules that belong to one pool.
 */
public interface JDBCPoolModules
{
    /**
     * The pool's modules as one set read from XML.
     */
    XMLResourceModuleSet metadata();
}
