/*
 * Walks a script's processes, their requests and each request's SQL texts in order, giving each
 * statement a running id and its start and end lines in the whole script. Each statement runs on
 * the shared connection from the dependencies through run, which chooses a call or a plain
 * statement by the result's type, then commits, or on error records it and rolls back. Selected
 * rows pass through rows and value, which turn the result set into ordered maps of plain values.
 * The writer is started before the first statement and finished after the last, and each result is
 * written as soon as it has run.
 */
package oracle.dbtools.restsql.runner;

import java.io.IOException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.response.SQLStatementResult;

/**
 * Runs the statements of a SQL script on the connection of its dependencies and hands the outcome
 * of each to a response writer. PL/SQL blocks are run as calls, other statements as plain
 * statements; a query returns at most its limit of rows (10000 by default). Changes are committed
 * after each successful statement. A process that does not run all its statements stops at the
 * first failure.
 */
public class SQLExecutor
{
    public SQLExecutor(SQLDependencies sqlDeps)
    {
        this.sqlDeps = sqlDeps;
    }

    /**
     * Runs the script and writes the response.
     */
    public void executeScript(Script script, SQLResponseWriter writer, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Connection conn = sqlDeps.conn;
        writer.start();
        // Both counters run across the whole script, not per process, so ids and line numbers keep
        // counting from one process to the next.
        int id = 0;
        int line = 1;
        for (SQLProcess process : script.sqlProcesses())
        {
            // Reset for each process, so a failure in one process never stops the statements of
            // the next.
            boolean failed = false;
            for (SQLRequest sqlRequest : process.sqlRequests())
            {
                long limit = sqlRequest.limit() == null ? DEFAULT_LIMIT : sqlRequest.limit();
                for (String sql : sqlRequest.sqls())
                {
                    // The break only leaves the loop over this request's texts; each later request
                    // of the process breaks at once too. Skipped statements get no id, no result
                    // and do not advance the line counter.
                    if (failed && !process.runsAll())
                    {
                        break;
                    }
                    id++;
                    int lines = sql.split("\n", -1).length;
                    SQLStatementResult result = new SQLStatementResult(id, sql, line, line + lines - 1);
                    line += lines;
                    run(conn, sql, limit, result);
                    // Once set, the flag stays set for the rest of the process.
                    failed = failed || result.failed();
                    writer.write(result);
                }
            }
        }
        writer.finish();
    }

    /**
     * Only SQLException is caught here; any other exception leaves executeScript with no result
     * written for this statement and without finishing the writer.
     */
    private void run(Connection conn, String sql, long limit, SQLStatementResult result)
    {
        try
        {
            switch (result.type())
            {
            case PLSQL:
                try (CallableStatement call = conn.prepareCall(sql))
                {
                    call.execute();
                }
                break;
            default:
                try (Statement stmt = conn.createStatement())
                {
                    if (stmt.execute(sql))
                    {
                        try (ResultSet rs = stmt.getResultSet())
                        {
                            rows(rs, limit, result);
                        }
                    }
                    else
                    {
                        // JDBC gives -1 when there is no update count, as for most DDL, so the
                        // count is clamped to 0.
                        result.setUpdateCount(Math.max(0, stmt.getUpdateCount()));
                    }
                }
                break;
            }
            // Reached only when the statement raised no error, so a failed statement's changes are
            // never committed.
            commit(conn);
        }
        catch (SQLException e)
        {
            sqlDeps.log.fine(e);
            result.setError(e.getErrorCode(), e.getMessage());
            rollback(conn);
        }
    }

    private void commit(Connection conn) throws SQLException
    {
        // JDBC forbids commit and rollback in auto-commit mode, so both are skipped there; the
        // driver has then already committed each statement.
        if (!conn.getAutoCommit())
        {
            conn.commit();
        }
    }

    /**
     * Its own failures are only logged, so the statement's error stays the one recorded in the
     * result.
     */
    private void rollback(Connection conn)
    {
        try
        {
            if (!conn.getAutoCommit())
            {
                conn.rollback();
            }
        }
        catch (SQLException e)
        {
            sqlDeps.log.fine(e);
        }
    }

    private static void rows(ResultSet rs, long limit, SQLStatementResult result) throws SQLException
    {
        ResultSetMetaData metaData = rs.getMetaData();
        List<String[]> columns = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            // Labels, which are the aliases when given, become the row keys; two columns with the
            // same label share one key, and the later value replaces the earlier.
            columns.add(new String[] { metaData.getColumnLabel(i), metaData.getColumnTypeName(i) });
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        boolean hasMore = false;
        while (rs.next())
        {
            // One row past the limit is read just to learn that more exist: with limit 2 and 3
            // rows, rows 1 and 2 are kept, the third sets hasMore. With exactly 2 rows the loop
            // ends with hasMore false.
            if (rows.size() >= limit)
            {
                hasMore = true;
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columns.size(); i++)
            {
                row.put(columns.get(i - 1)[0], value(rs.getObject(i)));
            }
            rows.add(row);
        }
        result.setRows(columns, rows, hasMore);
    }

    private static Object value(Object value) throws SQLException
    {
        if (value instanceof Clob)
        {
            Clob clob = (Clob) value;
            // Positions in LOBs start at 1, and the length is capped at Integer.MAX_VALUE to fit
            // the int parameter.
            return clob.getSubString(1, (int) Math.min(Integer.MAX_VALUE, clob.length()));
        }
        if (value instanceof Blob)
        {
            Blob blob = (Blob) value;
            return Base64.getEncoder().encodeToString(blob.getBytes(1, (int) Math.min(Integer.MAX_VALUE, blob.length())));
        }
        // These are checked before java.util.Date because they extend it and their toInstant
        // throws, so they keep their JDBC escape form instead.
        if (value instanceof java.sql.Date || value instanceof java.sql.Time)
        {
            return value.toString();
        }
        if (value instanceof java.util.Date)
        {
            // Other dates, such as timestamps, become ISO-8601 instants in UTC.
            return ((java.util.Date) value).toInstant().toString();
        }
        return value;
    }

    private final SQLDependencies sqlDeps;

    private static final long DEFAULT_LIMIT = 10000L;
}
