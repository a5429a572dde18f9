package oracle.dbtools.common.config.db;

import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.Connections;

/**
 * Names a database connection target: a configured pool (its name and {@link PoolType}),
 * optionally narrowed to a database service, a container (pluggable database) and a schema, with
 * the schema's password when connections are made as that schema directly. Instances are
 * immutable; {@link #modify()} gives a builder for a changed copy.
 */
public final class DataSourceIdentifier implements Serializable
{
    /**
     * The settable parts of an identifier, shared by the builders of the objects that carry one.
     */
    public interface Attributes
    {
        /**
         * Sets the container (pluggable database).
         *
         * @param container the container name, null for none
         * @return this
         */
        Attributes container(String container);

        /**
         * Sets the pool name.
         *
         * @param pool the pool name
         * @return this
         */
        Attributes pool(String pool);

        /**
         * Sets the pool type.
         *
         * @param poolType the type, null for {@link PoolType#PLSQL}
         * @return this
         */
        Attributes poolType(PoolType poolType);

        /**
         * Sets the schema, reached through the pool's own account.
         *
         * @param schema the schema name, null for the pool's own schema
         * @return this
         */
        Attributes schema(String schema);

        /**
         * Sets the schema and the password to connect as it directly.
         *
         * @param schema the schema name
         * @param password the schema's password
         * @return this
         */
        Attributes schema(String schema, String password);

        /**
         * Sets what kind of schema it is.
         *
         * @param schemaType the kind, null for {@link SchemaType#UNKNOWN}
         * @return this
         */
        Attributes schemaType(SchemaType schemaType);

        /**
         * Sets the database service.
         *
         * @param service the service name, null or empty for the configured one
         * @return this
         */
        Attributes service(String service);
    }

    /**
     * Builds an identifier.
     */
    public static final class Builder implements Attributes
    {
        /**
         * Copies every part, so a builder with no changes builds something equal to existing.
         */
        private Builder(final DataSourceIdentifier existing)
        {
            this.existing = existing;
            this.pool = existing.pool;
            this.poolType = existing.poolType;
            this.service = existing.service;
            this.container = existing.container;
            this.schema = existing.schema;
            this.password = existing.password;
            this.schemaType = existing.schemaType;
        }

        /**
         * Creates the identifier; when nothing changed, the identifier the builder started from.
         *
         * @return the identifier
         */
        public DataSourceIdentifier build()
        {
            final DataSourceIdentifier built = new DataSourceIdentifier(pool, poolType, service, container, schema,
                    password, schemaType);
            // An unchanged build returns the original instance, not an equal copy.
            return built.equals(existing) ? existing : built;
        }

        @Override
        public Builder container(final String container)
        {
            this.container = container;
            return this;
        }

        /**
         * Whether any part differs from the identifier the builder started from.
         *
         * @return true when the identifier was changed
         */
        public boolean isModified()
        {
            // The password counts too, so changing only the password marks the identifier as
            // modified.
            return !existing.equals(new DataSourceIdentifier(pool, poolType, service, container, schema, password,
                    schemaType));
        }

        @Override
        public Builder pool(final String pool)
        {
            // Null is rejected here, at the setter, not later at build.
            this.pool = Objects.requireNonNull(pool, "pool");
            return this;
        }

        @Override
        public Builder poolType(final PoolType poolType)
        {
            this.poolType = poolType == null ? PoolType.PLSQL : poolType;
            return this;
        }

        @Override
        public Builder schema(final String schema)
        {
            this.schema = schema;
            // Changing the schema this way drops any password, so a password set for an earlier
            // schema is never kept with a new one.
            this.password = null;
            return this;
        }

        @Override
        public Builder schema(final String schema, final String password)
        {
            this.schema = schema;
            this.password = password;
            return this;
        }

        @Override
        public Builder schemaType(final SchemaType schemaType)
        {
            this.schemaType = schemaType == null ? SchemaType.UNKNOWN : schemaType;
            return this;
        }

        @Override
        public Builder service(final String service)
        {
            // An empty service, as in the path "apex,pl," of the pools cache, is no service.
            this.service = service == null || service.isEmpty() ? null : service;
            return this;
        }

        private String container;
        private final DataSourceIdentifier existing;
        private String password;
        private String pool;
        private PoolType poolType;
        private String schema;
        private SchemaType schemaType;
        private String service;
    }

    private DataSourceIdentifier(final String pool, final PoolType poolType, final String service,
            final String container, final String schema, final String password, final SchemaType schemaType)
    {
        // Only the pool name is required. The builder setters turn null pool and schema types into
        // PLSQL and UNKNOWN.
        this.pool = Objects.requireNonNull(pool, "pool");
        this.poolType = poolType;
        this.service = service;
        this.container = container;
        this.schema = schema;
        this.password = password;
        this.schemaType = schemaType;
    }

    /**
     * Starts an identifier for the named pool, of type {@link PoolType#PLSQL} until told otherwise.
     *
     * @param pool the pool name
     * @return the builder
     */
    public static Builder builder(final String pool)
    {
        // A null pool name fails here with a NullPointerException.
        return new Builder(new DataSourceIdentifier(pool, PoolType.PLSQL, null, null, null, null, SchemaType.UNKNOWN));
    }

    /**
     * The container (pluggable database).
     *
     * @return the container name, or null
     */
    public String container()
    {
        return container;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof DataSourceIdentifier))
        {
            return false;
        }
        final DataSourceIdentifier other = (DataSourceIdentifier) obj;
        // The password takes part in equality and in the hash. After deserialization the password
        // is null, because the field is transient, so the copy no longer equals an identifier that
        // had one.
        return pool.equals(other.pool) && poolType == other.poolType && Objects.equals(service, other.service)
                && Objects.equals(container, other.container) && Objects.equals(schema, other.schema)
                && Objects.equals(password, other.password) && schemaType == other.schemaType;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(pool, poolType, service, container, schema, password, schemaType);
    }

    /**
     * The connection labels that ask the pool for a connection in this identifier's container and
     * schema.
     *
     * @return the labels, empty when neither is set
     */
    public Properties label()
    {
        return Connections.getInstance().label(container, schema);
    }

    /**
     * A builder starting from this identifier.
     *
     * @return the builder
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    /**
     * The password for connecting as the schema directly.
     *
     * @return the password, or null when connections go through the pool's own account
     */
    public String password()
    {
        return password;
    }

    /**
     * The pool name, without the type suffix.
     *
     * @return the pool name
     */
    public String pool()
    {
        return pool;
    }

    /**
     * The identifier of the pool itself: the pool name, type and service, without container,
     * schema or password. Every identifier of one pool shares it.
     *
     * @return the pool identifier
     */
    public DataSourceIdentifier poolIdentifier()
    {
        // An identifier that is already pool-level is returned as it is. The service is kept, so
        // identifiers for different services name different pools.
        if (container == null && schema == null && password == null && schemaType == SchemaType.UNKNOWN)
        {
            return this;
        }
        return new DataSourceIdentifier(pool, poolType, service, null, null, null, SchemaType.UNKNOWN);
    }

    /**
     * The pool type.
     *
     * @return the type, never null
     */
    public PoolType poolType()
    {
        return poolType;
    }

    /**
     * The schema.
     *
     * @return the schema name, or null for the pool's own schema
     */
    public String schema()
    {
        return schema;
    }

    /**
     * What kind of schema it is.
     *
     * @return the kind, never null
     */
    public SchemaType schemaType()
    {
        return schemaType;
    }

    /**
     * The database service.
     *
     * @return the service name, or null for the configured one
     */
    public String service()
    {
        return service;
    }

    /**
     * The pool's name with its type suffix, followed by the service, container and schema when
     * set, for example {@code db_pu|sales.example|PDB1|HR}. The password is never shown.
     */
    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder(poolType.poolName(pool));
        // Empty slots are kept so each part stays in its position. Service only gives
        // "<pool>|sales". Schema only gives "<pool>|||HR".
        if (service != null || container != null || schema != null)
        {
            b.append('|').append(service == null ? "" : service);
        }
        if (container != null || schema != null)
        {
            b.append('|').append(container == null ? "" : container);
        }
        if (schema != null)
        {
            b.append('|').append(schema);
        }
        return b.toString();
    }

    private final String container;
    /**
     * Transient, so the password is never written when the identifier is serialized.
     */
    private final transient String password;
    private final String pool;
    private final PoolType poolType;
    private final String schema;
    private final SchemaType schemaType;
    private final String service;
    private static final long serialVersionUID = 1L;
}
