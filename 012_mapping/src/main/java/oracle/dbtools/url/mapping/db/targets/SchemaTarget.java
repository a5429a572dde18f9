package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * A schema reachable through a URL mapping, with what was learned about it from the mapping
 * metadata: the APEX workspace, the base path, the crypto keys and the identity domain.
 */
public interface SchemaTarget
{
    BigInteger apexWorkspaceIdentifier();

    String basePath();

    CryptoKeys cryptoKeys();

    /**
     * The data source this schema is reached through. The identifier classes for mappings and
     * workspaces are keyed by the same type.
     */
    DataSourceIdentifier id();

    IdentityDomain identityDomain();

    /**
     * Starts a builder for a changed copy. The Builder can also set pool and schema types, which
     * have no getter here.
     */
    Builder modify();

    /**
     * Builds a changed copy of a schema target.
     */
    interface Builder
    {
        Builder apexWorkspaceIdentifier(BigInteger identifier);

        Builder basePath(String basePath);

        SchemaTarget build();

        Builder cryptoKeys(CryptoKeys cryptoKeys);

        Builder identityDomain(IdentityDomain identityDomain);

        Builder poolType(PoolType poolType);

        Builder schema(String schemaName);

        Builder schemaType(SchemaType schemaType);
    }
}
