/*
 * Value key for an APEX workspace: two keys are equal only when both the data source identifier
 * and the workspace number match. The hash is built from the same two fields, so it agrees with
 * equals, and null is handled in either field.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.SchemaIdentifier;

/**
 * Identifies an APEX workspace: the data source of its schema and the workspace (security group)
 * number.
 */
public class ApexWorkspaceId implements SchemaIdentifier
{
    public ApexWorkspaceId(DataSourceIdentifier id, BigInteger workspaceId)
    {
        this.id = id;
        this.workspaceId = workspaceId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ApexWorkspaceId))
        {
            return false;
        }
        ApexWorkspaceId other = (ApexWorkspaceId) obj;
        // Objects.equals lets a null workspace number match only another null one.
        return Objects.equals(id, other.id) && Objects.equals(workspaceId, other.workspaceId);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash mixes the same two fields that equals compares, and a null field
        // contributes 0.
        return Objects.hash(id, workspaceId);
    }

    @Override
    public DataSourceIdentifier id()
    {
        return id;
    }

    @Override
    public String toString()
    {
        // For workspace number 42 the text ends in ", workspace=42"; an unknown number prints as
        // "null".
        return id + ", workspace=" + workspaceId;
    }

    /**
     * The workspace number, or null when it is not known.
     */
    public BigInteger workspaceId()
    {
        return workspaceId;
    }

    private final DataSourceIdentifier id;

    private final BigInteger workspaceId;
}
