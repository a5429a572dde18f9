package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * Looks up the mapping metadata of schemas. Each method returns null when the schema is not known.
 */
public interface SchemaTargets
{
    /**
     * The schema named by the identifier.
     */
    SchemaTarget schemaTarget(DataSourceIdentifier schema);

    /**
     * The schema named by the target.
     */
    SchemaTarget schemaTarget(DataSourceTarget target);

    /**
     * The schema of the target's pool that is mapped under the alias (a base path segment).
     */
    SchemaTarget schemaTarget(DataSourceTarget target, String schemaAlias);
}
