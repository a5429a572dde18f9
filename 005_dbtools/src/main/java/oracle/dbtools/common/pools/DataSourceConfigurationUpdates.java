package oracle.dbtools.common.pools;

import java.io.IOException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Changes the settings of the configured database pools.
 */
public interface DataSourceConfigurationUpdates
{
    /**
     * Makes a set of changes; the changes take effect when the updater is closed.
     */
    interface Updater extends AutoCloseable
    {
        /**
         * Finishes the changes.
         *
         * @throws IOException if they cannot be saved
         */
        @Override
        void close() throws IOException;

        /**
         * Removes the settings of a pool.
         *
         * @param id the pool identifier
         * @throws IOException if they cannot be removed
         */
        void remove(DataSourceIdentifier id) throws IOException;

        /**
         * Stores the settings of a pool, replacing any it had.
         *
         * @param id the pool identifier
         * @param conf the settings
         * @throws IOException if they cannot be stored
         */
        void store(DataSourceIdentifier id, Configuration conf) throws IOException;
    }

    /**
     * The current settings.
     *
     * @return the settings of the configured pools
     */
    DataSourceConfigurations confs();

    /**
     * Starts a set of changes.
     *
     * @param defaults the new shared defaults, or null to keep the current ones
     * @return the updater
     * @throws IOException if the changes cannot be started
     */
    Updater start(Configuration defaults) throws IOException;
}
