package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Loads the generator metadata of a chosen handler of a database defined module. Several sources
 * exist (module handlers, enabled tables and views, enabled programs); each returns null for the
 * handlers it does not serve.
 */
public interface JDBCResource
{
    /**
     * @param chosen the chosen handler
     * @return its metadata, or null if this source does not serve it
     */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen);
}
