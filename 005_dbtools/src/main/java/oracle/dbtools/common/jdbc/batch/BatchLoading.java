package oracle.dbtools.common.jdbc.batch;

/**
 * Loads delimited data into database tables.
 */
public interface BatchLoading
{
    /**
     * Starts a load into a table or view.
     *
     * @param objectName the table or view
     * @return the builder
     */
    BatchLoad.Builder batchLoad(String objectName);
}
