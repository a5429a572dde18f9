package oracle.dbtools.rest.script.model;

import java.util.List;

import oracle.dbtools.common.utils.Version;

/**
 * A script: the SQL processes to run, in order, optionally tagged with the version of the script
 * format.
 */
public interface Script
{
    /**
     * @return the version of the script format, or null if none was given
     */
    Version version();

    /**
     * @return the processes of the script, in the order they run
     */
    List<SQLProcess> sqlProcesses();

    /**
     * Builds a {@link Script}.
     */
    interface Builder
    {
        /**
         * This is optional. A script built without it reports a null version.
         */
        Builder version(Version version);

        /**
         * Processes run in the order they are added.
         */
        Builder addSQLProcess(SQLProcess process);

        Script build();
    }
}
