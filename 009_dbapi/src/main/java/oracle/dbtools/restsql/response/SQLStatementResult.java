package oracle.dbtools.restsql.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The outcome of one statement of a SQL script: its text and kind, and either the rows it
 * selected, the number of rows it changed, or the error it raised.
 */
public class SQLStatementResult
{
    /**
     * The kinds of statements.
     */
    public enum Type
    {
        QUERY, DML, DDL, PLSQL;

        /**
         * The kind of a statement, told by its first word.
         */
        public static Type of(String statement)
        {
            // A null statement becomes empty text and so counts as DDL. Lowercasing makes the
            // keyword match case-insensitive.
            String text = statement == null ? "" : statement.trim().toLowerCase();
            // Only the first word is kept, cut at whitespace or "(". For example "  Select(1) from
            // dual" gives "select" and "BEGIN\n x;" gives "begin".
            String word = text.split("[\\s(]", 2)[0];
            switch (word)
            {
            case "select":
            case "with":
                return QUERY;
            case "insert":
            case "update":
            case "delete":
            case "merge":
                return DML;
            case "begin":
            case "declare":
            case "call":
                return PLSQL;
            // Any other first word, including an empty one, counts as DDL.
            default:
                return DDL;
            }
        }
    }

    public SQLStatementResult(int id, String text, int startLine, int endLine)
    {
        this.id = id;
        this.text = text;
        this.type = Type.of(text);
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public int endLine()
    {
        return endLine;
    }

    public int errorCode()
    {
        return errorCode;
    }

    public String errorDetails()
    {
        return errorDetails;
    }

    public boolean failed()
    {
        // Failure is told by the details, not the code, so setError with null details leaves the
        // result not failed.
        return errorDetails != null;
    }

    public boolean hasMore()
    {
        return hasMore;
    }

    public int id()
    {
        return id;
    }

    public boolean isQuery()
    {
        // This is true only once setRows was called, whatever the type. A QUERY that failed is not
        // a query here.
        return columns != null;
    }

    /**
     * The column names and database type names of a query, in select list order.
     */
    public List<String[]> columns()
    {
        // Never null, so callers can iterate without checking isQuery.
        return columns == null ? Collections.<String[]> emptyList() : columns;
    }

    public List<Map<String, Object>> rows()
    {
        return rows;
    }

    public int startLine()
    {
        return startLine;
    }

    public String text()
    {
        return text;
    }

    public Type type()
    {
        return type;
    }

    /**
     * The number of rows changed, or 0.
     */
    public long updateCount()
    {
        return updateCount;
    }

    public void setError(int errorCode, String errorDetails)
    {
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public void setRows(List<String[]> columns, List<Map<String, Object>> rows, boolean hasMore)
    {
        // The lists are copied, so later changes to the caller's lists do not show here. The
        // String arrays and row maps are shared.
        this.columns = new ArrayList<>(columns);
        this.rows.clear();
        this.rows.addAll(rows);
        this.hasMore = hasMore;
    }

    public void setUpdateCount(long updateCount)
    {
        this.updateCount = updateCount;
    }

    private List<String[]> columns;

    private final int endLine;

    private int errorCode;

    private String errorDetails;

    private boolean hasMore;

    private final int id;

    private final List<Map<String, Object>> rows = new ArrayList<>();

    private final int startLine;

    private final String text;

    private final Type type;

    private long updateCount;
}
