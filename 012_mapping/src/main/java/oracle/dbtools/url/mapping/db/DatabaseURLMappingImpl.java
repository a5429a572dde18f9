/*
 * Holds a database-backed URL mapping made of a request mapper, a DataSourceTarget and a
 * SchemaTarget, plus the shared dependencies kept by DatabaseURLMappingBase. Instances are made
 * through the nested Builder, which starts with a mapper that matches any path and keeps the
 * target in step with the schema. modify copies all three values back into a fresh Builder. equals
 * and hashCode extend the base versions with schema and target, and toString masks crypto keys.
 */
package oracle.dbtools.url.mapping.db;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

class DatabaseURLMappingImpl extends DatabaseURLMappingBase implements DatabaseURLMapping {

    DatabaseURLMappingImpl(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceTarget target, SchemaTarget schema) {
        super(deps, mapper, target, schema);
    }

    /**
     * Compares the base fields first, then requires a DatabaseURLMappingImpl, then schema and
     * target, each of which counts as equal when null on both sides.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof DatabaseURLMappingImpl)) {
            return false;
        }
        DatabaseURLMappingBase other = (DatabaseURLMappingBase) obj;
        if (schema() == null) {
            if (other.schema() != null) {
                return false;
            }
        } else if (!schema().equals(other.schema())) {
            return false;
        }
        if (target == null) {
            if (other.target != null) {
                return false;
            }
        } else if (!target.equals(other.target)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes schema and target into the base hash with the usual multiplier 31, so mappings
        // that are equal hash alike; a null field adds 0.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((schema() == null) ? 0 : schema().hashCode());
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        return result;
    }

    @Override
    public Builder modify() {
        // Order matters: schema is set last, and a schema that implements HasDataSourceTarget
        // replaces the target copied just before it.
        return new Builder(deps).mapper(mapper()).target(target).schema(schema());
    }

    @Override
    public DataSourceTarget target() {
        return target;
    }

    @Override
    public String toString() {
        // Crypto keys are printed as asterisks and never as their value; workspace id and identity
        // domain are appended only when present.
        SchemaTarget schema = schema();
        StringBuilder b = new StringBuilder();
        b.append(target);
        if (schema != null) {
            CryptoKeys keys = schema.cryptoKeys();
            if (keys != null) {
                b.append(", cryptoKeys=");
                b.append("*****");
            }
            BigInteger id = schema.apexWorkspaceIdentifier();
            if (id != null) {
                b.append(", id=");
                b.append(id);
            }
            IdentityDomain identityDomain = schema.identityDomain();
            if (identityDomain != null) {
                b.append(", identityDomain=");
                b.append(identityDomain);
            }
        }
        return b.toString();
    }

    static class Builder extends BuilderBase implements DatabaseURLMapping.Builder {

        /**
         * Each builder starts with the any-path mapper, so a mapping built without calling mapper
         * matches all paths.
         */
        Builder(DatabaseURLMappingDependencies deps) {
            this.deps = deps;
            super.mapper(deps.requestMappers.anyPath());
        }

        @Override
        public DatabaseURLMappingBase build() {
            return new DatabaseURLMappingImpl(deps, mapper(), target, schema());
        }

        @Override
        public Builder mapper(RequestMapper mapper) {
            super.mapper(mapper);
            return this;
        }

        /**
         * Keeps target consistent with schema: a null schema clears the schema part of the current
         * target, a schema implementing HasDataSourceTarget replaces the target with its own, and
         * any other schema leaves the target as it is.
         */
        @Override
        public Builder schema(SchemaTarget schema) {
            if (schema == null) {
                target = target.modify().schema(null).build();
            } else if (schema instanceof HasDataSourceTarget) {
                HasDataSourceTarget target = (HasDataSourceTarget) schema;
                target(target.target());
            }
            super.schema(schema);
            return this;
        }

        @Override
        public Builder target(DataSourceTarget target) {
            this.target = target;
            return this;
        }

        private final DatabaseURLMappingDependencies deps;

        /**
         * Target passed to the built mapping; null until target or a schema implementing
         * HasDataSourceTarget supplies one.
         */
        private DataSourceTarget target = null;
    }
}
