/*
 * Gives one emulator connection for the class an emp table with three rows and a Java procedure
 * add_one whose body is addOne. The tests build statements with named binds through
 * StatementBuilder, prepare them with the shared STATEMENTS and bind values from a map. They then
 * check a query's rows written as JSON and a call's OUT value returned as a map keyed by parameter
 * name.
 */
package oracle.dbtools.common.stmt.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.json.jdbc.JSONResultSet;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Statements with named binds, prepared by {@link JDBCStatementsProvider} on an emulator connection.
 * Public, so that Derby can call the procedure body {@link #addOne(int, int[])}.
 */
public class JDBCStatementsProviderTest
{
    @BeforeAll
    static void connect() throws Exception
    {
        OracleEmulatorDataSource emulator = new OracleEmulatorDataSource();
        emulator.setURL(ConfigurationFolder.derbyURL("statements"));
        emulator.setUser("HR");
        conn = emulator.getConnection();
        try (Statement stmt = conn.createStatement())
        {
            stmt.execute("create table emp (id int primary key, name varchar(20), hired date)");
            // Rows 1 and 3 have no hire date, and later queries read only ids and names.
            stmt.execute("insert into emp values (1, 'Ada', null), (2, 'Bob', '2020-01-02'), (3, 'Cy', null)");
            // PARAMETER STYLE JAVA passes an OUT parameter as a one-element array, which is why
            // addOne takes int[].
            stmt.execute("create procedure add_one(in x int, out y int) parameter style java language java"
                    + " external name '" + JDBCStatementsProviderTest.class.getName() + ".addOne'");
        }
    }

    @AfterAll
    static void close() throws Exception
    {
        conn.close();
    }

    /**
     * The body of the Derby procedure {@code add_one}.
     */
    public static void addOne(int x, int[] y)
    {
        // Writes the result into the array's single slot, which Derby returns as y.
        y[0] = x + 1;
    }

    @Test
    void queryGivesRowsWrittenAsJSON() throws Exception
    {
        // :low appears twice but is bound once by name. With low = 2 the range is 2 to 3, which
        // gives Bob and Cy in id order.
        try (BindableQuery query = STATEMENTS.query(conn, StatementBuilder.query()
                .append("select id, name from emp where id between :low and :low + 1 order by id")
                .parameter("low", Integer.class).build()))
        {
            query.bind(Map.of("low", 2));
            try (ResultSet rs = query.executeQuery())
            {
                // Columns appear as lower-case keys, in the order of the select list.
                assertEquals("[{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]", JSONResultSet.dump(rs));
            }
        }
    }

    @Test
    void callGivesOutValues() throws Exception
    {
        // y is declared OUT, so it is not bound but returned by execute.
        try (BindableCall call = STATEMENTS.call(conn, StatementBuilder.call().append("call add_one(:x, :y)")
                .parameter("x", Integer.class).parameter("y", Integer.class, ParameterAccess.OUT).build()))
        {
            call.bind(Map.of("x", 41));
            // 41 + 1 = 42 comes back under the parameter's name.
            assertEquals(Map.of("y", 42), call.execute());
        }
    }

    private static final JDBCStatements STATEMENTS =
            new JDBCStatementsProvider(FallbackLog.log(), new TimeDuration(15, TimeUnit.MINUTES));

    private static Connection conn;
}
