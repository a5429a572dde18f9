package oracle.dbtools.common.stmt;

/**
 * Starts statements: queries and calls whose parameters are named in the text as {@code :name}.
 */
public interface Statements
{
    /**
     * Starts a call: any statement that is run rather than queried, such as a PL/SQL block, a DML
     * statement or a procedure call.
     *
     * @return the builder
     */
    Statement.Builder call();

    /**
     * Starts a query.
     *
     * @return the builder
     */
    Statement.Builder query();
}
