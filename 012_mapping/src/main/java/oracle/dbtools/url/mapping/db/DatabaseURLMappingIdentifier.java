/*
 * Wraps a data source identifier as a mapping target identifier whose equality, hash and text all
 * come from that one identifier, so two wrappers of equal identifiers are interchangeable.
 */
package oracle.dbtools.url.mapping.db;

import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Identifies the target of a database URL mapping by its data source identifier.
 */
class DatabaseURLMappingIdentifier implements URLMappingTargetIdentifier
{
    DatabaseURLMappingIdentifier(DataSourceIdentifier id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // instanceof also rejects null.
        if (!(obj instanceof DatabaseURLMappingIdentifier))
        {
            return false;
        }
        DatabaseURLMappingIdentifier other = (DatabaseURLMappingIdentifier) obj;
        return Objects.equals(id, other.id);
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode gives 0 for a null id, which agrees with equals treating two null ids
        // as equal.
        return Objects.hashCode(id);
    }

    public DataSourceIdentifier id()
    {
        return id;
    }

    @Override
    public String toString()
    {
        // String.valueOf yields "null" instead of throwing when id is null.
        return String.valueOf(id);
    }

    private final DataSourceIdentifier id;
}
