package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The settings a database pool was made from, together with the pool's identifier and the time
 * the settings were read. It answers every setting from the settings it holds; two instances, or
 * an instance and any other {@link Configuration}, are equal when their settings are.
 */
public final class DatabasePoolConfiguration extends ConfigurationBase implements HasConfiguration
{
    /**
     * Builds a pool configuration.
     */
    public static final class Builder
    {
        private Builder(final DataSourceIdentifier id, final Configuration conf, final Instant created)
        {
            this.id = id;
            this.conf = conf;
            this.created = created;
        }

        /**
         * Creates the pool configuration.
         *
         * @return the pool configuration
         */
        public DatabasePoolConfiguration build()
        {
            // A build without a time stamps the current time, so created() is never null after
            // build. A build without settings fails in the constructor.
            return new DatabasePoolConfiguration(id, conf, created == null ? Instant.now() : created);
        }

        /**
         * Sets the settings. A pool configuration given here contributes its settings only.
         *
         * @param conf the settings
         * @return this builder
         */
        public Builder conf(final Configuration conf)
        {
            // Only the inner settings are kept, so the identity and time of the other pool
            // configuration are never carried over.
            this.conf = conf instanceof DatabasePoolConfiguration ? ((DatabasePoolConfiguration) conf).conf : conf;
            return this;
        }

        /**
         * Sets when the settings were read.
         *
         * @param created the time
         * @return this builder
         */
        public Builder created(final Instant created)
        {
            this.created = created;
            return this;
        }

        /**
         * Sets the pool identifier.
         *
         * @param id the identifier
         * @return this builder
         */
        public Builder id(final DataSourceIdentifier id)
        {
            this.id = id;
            return this;
        }

        private Configuration conf;
        private Instant created;
        private DataSourceIdentifier id;
    }

    private DatabasePoolConfiguration(final DataSourceIdentifier id, final Configuration conf, final Instant created)
    {
        this.id = Objects.requireNonNull(id, "id");
        this.conf = Objects.requireNonNull(conf, "conf");
        this.created = created;
    }

    /**
     * Starts a pool configuration for the given pool.
     *
     * @param id the pool identifier
     * @return the builder
     */
    public static Builder builder(final DataSourceIdentifier id)
    {
        return new Builder(id, null, null);
    }

    /**
     * The settings, without the pool identity.
     */
    @Override
    public Configuration conf()
    {
        return conf;
    }

    /**
     * When the settings were read.
     *
     * @return the time
     */
    public Instant created()
    {
        return created;
    }

    @Override
    public String get(final String name)
    {
        return conf.get(name);
    }

    @Override
    public String getPassword(final String name)
    {
        return conf.getPassword(name);
    }

    @Override
    public DataSourceIdentifier id()
    {
        return id;
    }

    /**
     * A builder starting from this pool configuration.
     *
     * @return the builder
     */
    public Builder modify()
    {
        // The copy keeps the creation time, and with it the same wallet folder, unless created is
        // set again.
        return new Builder(id, conf, created);
    }

    @Override
    public Iterable<String> propertyNames()
    {
        return conf.propertyNames();
    }

    /**
     * The folder, below the given staging folder, where this pool stages its wallet files. Each
     * pool, and each time its settings are read, gets its own folder, so closing one pool never
     * removes the files of another.
     *
     * @param stagingFolder the staging folder shared by all pools
     * @return the pool's own folder
     */
    public Path walletFolder(final Path stagingFolder)
    {
        // Built from the pool identifier, so every container and schema of one pool shares the
        // folder. Characters outside letters, digits, '.', '_' and '-' become '_'. For example, an
        // identifier shown as db_pu|sales.example, read at epoch millisecond 1000, gives
        // "db_pu_sales.example-1000".
        final String name = id.poolIdentifier().toString().replaceAll("[^A-Za-z0-9._-]", "_") + "-"
                + (created == null ? 0 : created.toEpochMilli());
        return stagingFolder.resolve(name);
    }

    private final Configuration conf;
    private final Instant created;
    private final DataSourceIdentifier id;
}
