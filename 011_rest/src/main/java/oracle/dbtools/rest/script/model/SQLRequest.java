package oracle.dbtools.rest.script.model;

import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

/**
 * SQL text to run with its binds, substitution variables, row limit and properties, together with
 * the dependencies (connection, statements...) to run it with.
 */
public interface SQLRequest
{
    /**
     * @return the SQL texts, in order
     */
    List<String> sqls();

    /**
     * @return the bind values
     */
    List<SQLBind> binds();

    /**
     * @return the substitution variables
     */
    List<SQLSubVariable> subVars();

    /**
     * @return the greatest number of rows to return from a query, or null for no limit
     */
    Long limit();

    /**
     * @return the properties of the request (for example the statement's id)
     */
    Map<String, Object> properties();

    /**
     * @return the dependencies to run the request with
     */
    SQLDependencies dependencies();

    /**
     * Builds a {@link SQLRequest}.
     */
    interface Builder
    {
        /**
         * This builder has no setter for the SQL texts or the dependencies, so an implementation
         * has to take them when it is created.
         */
        Builder setProperty(Map<String, Object> properties);

        Builder setBinds(List<SQLBind> binds);

        Builder setSubVars(List<SQLSubVariable> subVars);

        /**
         * Null means the rows of the query are not limited.
         */
        Builder setLimit(Long limit);

        SQLRequest build();
    }
}
