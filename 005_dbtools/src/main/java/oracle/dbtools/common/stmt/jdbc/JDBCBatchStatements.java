package oracle.dbtools.common.stmt.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.builder.CanBuild;

/**
 * A script of several statements, separated by {@code ;} or by a {@code /} on its own line, run
 * one after the other.
 */
public interface JDBCBatchStatements
{
    /**
     * Runs every statement in order; the first failure stops the rest.
     *
     * @param conn the connection
     * @throws SQLException if a statement fails
     */
    void execute(Connection conn) throws SQLException;

    /**
     * A builder starting from this script.
     *
     * @return the builder
     */
    Builder modify();

    /**
     * Builds a script from appended text.
     */
    interface Builder extends CanBuild<JDBCBatchStatements>, Appendable
    {
        /**
         * Return types are narrowed from Appendable, so appends can be chained on the builder
         * without casts.
         */
        @Override
        Builder append(char c) throws IOException;

        @Override
        Builder append(CharSequence text) throws IOException;

        @Override
        Builder append(CharSequence text, int start, int end) throws IOException;

        /**
         * Removes the text appended so far.
         *
         * @return this
         */
        Builder clear();
    }
}
