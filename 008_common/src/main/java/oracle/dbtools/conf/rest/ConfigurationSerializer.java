package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.zip.ZipBuilder;

/**
 * Reads and replaces part of the configuration as files: each serializer knows some of the files
 * of the configuration folder, adds them to an archive, and stores or removes them in an update.
 */
public interface ConfigurationSerializer
{
    /**
     * Changes files during an update; the changes take effect when {@link #finish()} is called.
     */
    interface Updater
    {
        /**
         * Applies the changes stored or removed so far.
         */
        void finish();

        /**
         * Removes a file, when this serializer knows it.
         *
         * @param name the file's path relative to the configuration folder
         * @return true when the file was this serializer's
         * @throws IOException if it cannot be removed
         */
        boolean removeConfigurationResource(String name) throws IOException;

        /**
         * Stores a file, when this serializer knows it.
         *
         * @param name the file's path relative to the configuration folder
         * @param content the content
         * @return true when the file was this serializer's
         * @throws IOException if it cannot be stored
         */
        boolean storeConfigurationResource(String name, InputStream content) throws IOException;
    }

    /**
     * Adds this serializer's files to an archive.
     *
     * @param zip the archive
     * @throws IOException if a file cannot be read
     */
    void retrieveConfiguration(ZipBuilder zip) throws IOException;

    /**
     * Starts an update.
     *
     * @return the updater
     */
    Updater startUpdate();
}
