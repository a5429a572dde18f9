package oracle.dbtools.dbapi.dba.pdb;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Handles a request for one pluggable database operation: builds the statement from the request
 * properties and either returns it (when {@code getScript} is true) or runs it on the container
 * database and writes the result.
 */
public interface PDBHandler
{
    /**
     * @param req the request
     * @param resp the response
     * @param plainProperties the request properties, with the path parameters
     * @param sqlDeps the SQL collaborators, with the container database connection
     */
    void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies sqlDeps) throws IOException;
}
