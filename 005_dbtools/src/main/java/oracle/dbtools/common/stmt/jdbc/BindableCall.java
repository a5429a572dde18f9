package oracle.dbtools.common.stmt.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared call: bind its parameters by name, execute it, and read its outbound parameters and
 * generated columns by name from the results.
 */
public interface BindableCall extends Bindable, AutoCloseable
{
    /**
     * Adds the values bound so far as one entry of a batch; {@link #execute()} then runs the whole
     * batch.
     *
     * @return this
     * @throws SQLException if the statement cannot be batched
     */
    BindableCall batch() throws SQLException;

    /**
     * Closes the statement.
     *
     * @throws SQLException if it cannot be closed
     */
    @Override
    void close() throws SQLException;

    /**
     * Runs the statement; inbound parameters never bound are bound to null first.
     *
     * @return the outbound parameter and generated column values, and the row counts
     * @throws SQLException if the statement fails
     */
    BindableCallResults execute() throws SQLException;

    /**
     * The statement.
     *
     * @return the statement
     */
    Statement statement();
}
