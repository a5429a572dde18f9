package oracle.dbtools.dbapi.dbca;

import oracle.dbtools.common.environment.OracleHome;

/**
 * Starts DBCA jobs in an Oracle home. Each job gets its own folder under
 * {@code <ORACLE_BASE>/oradata/jobs/<home name>/<job id>/}, holding its status file and the output
 * of DBCA.
 */
public interface JobRequestHandler
{
    /**
     * The name of the file in a job folder that receives the output of DBCA.
     */
    String DBCA_OUT_FILE = JobUtils.DBCA_OUT_FILE;

    /**
     * Checks the request and starts DBCA to create a database.
     *
     * @return the job identifier
     */
    String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest);

    /**
     * Checks the request and starts DBCA to delete a database.
     *
     * @return the job identifier
     */
    String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest);
}
