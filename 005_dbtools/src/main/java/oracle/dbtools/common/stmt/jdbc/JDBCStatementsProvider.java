/*
 * Creates JDBC statement wrappers for calls, queries and scripts. Each statement is prepared from
 * an encoded Statement with comments removed and the configured timeout applied. Calls and queries
 * share the same preparation. A statement without generated columns is prepared with prepareCall;
 * one with generated columns uses prepareStatement, requesting those column names.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JDBCStatementsProvider implements JDBCStatements {

    @Inject
    public JDBCStatementsProvider(Log log, @Named("jdbc.statementTimeout") TimeDuration statementTimeout) {
        this.log = log;
        // Stored in seconds because setQueryTimeout takes seconds.
        this.statementTimeout = (int) statementTimeout.convertTo(TimeUnit.SECONDS);
        this.maps = Immutables.maps();
    }

    @Override
    public JDBCBatchStatements batchStatements(CharSequence text) {
        return new JDBCBatchStatementsImpl.Builder().append(text).build();
    }

    @Override
    public BindableCall call(Connection conn, Statement stmt)
        throws SQLException {
        PreparedStatement cStmt = prepareStatement(conn, stmt);
        return new BindableCallImpl(log, cStmt, stmt, maps);
    }

    @Override
    public BindableQuery query(Connection conn, Statement stmt)
        throws SQLException {
        PreparedStatement pStmt = prepareStatement(conn, stmt);
        return new BindableQueryImpl(pStmt, stmt);
    }

    @Override
    public QueryStatement query(PreparedStatement stmt) {
        return new QueryStatementAdapter(stmt);
    }

    private PreparedStatement prepareCall(Connection conn, String sql, String... generatedColumns) throws SQLException {
        PreparedStatement stmt = null;
        if (NullOrEmpty.nullOrEmpty(generatedColumns)) {
            stmt = conn.prepareCall(sql);
        } else {
            stmt = conn.prepareStatement(sql, generatedColumns);
        }
        // A negative timeout leaves the driver default, while zero is passed through, which JDBC
        // treats as no limit.
        if (statementTimeout >= 0) {
            stmt.setQueryTimeout(statementTimeout);
        }
        return stmt;
    }
    

    private PreparedStatement prepareStatement(Connection conn, oracle.dbtools.common.stmt.Statement stmt) throws SQLException {
        // The driver receives the encoded SQL with its comments already removed.
        String sql = StatementBuilder.removeComments(StatementBuilder.encode(stmt));
        int size = Iterables.size(stmt.generatedColumns());
        // Generated column names are copied into an array sized by a first pass over the iterable,
        // so it must yield the same names on both passes.
        String[] generatedColumns = new String[size];
        int i = 0;
        for (String generatedColumn : stmt.generatedColumns()) {
            generatedColumns[i] = generatedColumn;
            i++;
        }
        PreparedStatement cStmt = prepareCall(conn, sql, generatedColumns);
        return cStmt;
    }

    private transient final Log log;
    private final Maps maps;
    private final int statementTimeout; // in seconds
}
