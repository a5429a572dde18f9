package oracle.dbtools.restsql.response;

import java.io.IOException;

/**
 * Writes the response to a SQL script request as its statements are run.
 */
public interface SQLResponseWriter
{
    /**
     * Ends the response.
     */
    void finish() throws IOException;

    /**
     * Starts the response.
     */
    void start() throws IOException;

    /**
     * Writes the outcome of one statement.
     */
    void write(SQLStatementResult result) throws IOException;
}
