/*
 * Runs the batch loader against fresh Derby databases behind the emulator, in two cases. The first
 * load contains a row whose key is not a number; it must insert the good rows, report the bad one
 * and exit with WARNING. The second load uses truncate and a line limit and fails on a long line;
 * it must leave the table with only its earlier row. Each test uses its own database name, so
 * their dept tables do not collide.
 */
package oracle.dbtools.common.jdbc.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Loading delimited rows into a table on an emulator connection.
 */
class BatchLoadingProviderTest
{
    @Test
    void loadInsertsTheRowsAndReportsTheRejectedOnes() throws Exception
    {
        try (Connection conn = connect("batchload"); Statement stmt = conn.createStatement())
        {
            stmt.execute("create table dept (deptno int primary key, dname varchar(10))");
            // There are four data rows after the header. "thirty" cannot become an int, so three
            // rows should remain, with keys 10 + 20 + 40 = 70.
            String csv = "DEPTNO,DNAME\n10,ACCOUNTING\n20,RESEARCH\nthirty,SALES\n40,OPERATIONS\n";
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            // batchRows 2 groups the rows in twos, so the bad row shares a batch with 40, yet the
            // checks below expect 40 to be inserted. The rejected line is written to errors.
            ExitCode exit = new BatchLoadingProvider(Logger.getLogger("load"), conn).batchLoad("DEPT")
                    .parameters(Map.of("batchRows", "2")).build()
                    .load(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), errors);
            assertEquals(ExitCode.WARNING, exit, errors.toString());
            assertTrue(errors.toString().contains("thirty"), errors.toString());
            try (ResultSet rs = stmt.executeQuery("select count(*), sum(deptno) from dept"))
            {
                rs.next();
                assertEquals(3, rs.getInt(1));
                assertEquals(70, rs.getInt(2));
            }
        }
    }

    @Test
    void loadThatFailsPartWayLeavesTheTableAsItWas() throws Exception
    {
        try (Connection conn = connect("batchfail"); Statement stmt = conn.createStatement())
        {
            stmt.execute("create table dept (deptno int primary key, dname varchar(20))");
            stmt.execute("insert into dept values (50, 'KEPT')");
            // The second data line is 27 characters long, which is over the lineMax of 16, while
            // the first line (13) and the header (12) fit.
            String csv = "DEPTNO,DNAME\n10,ACCOUNTING\n20,RESEARCH AND DEVELOPMENT\n";
            // Truncate would empty the table and batchRows 1 sends row 10 on its own, but the
            // checks expect only row 50 afterwards, so on FAILURE the load as a whole is undone.
            ExitCode exit = new BatchLoadingProvider(Logger.getLogger("load"), conn).batchLoad("DEPT")
                    .parameters(Map.of("batchRows", "1", "truncate", "true", "lineMax", "16")).build()
                    .load(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream());
            assertEquals(ExitCode.FAILURE, exit);
            try (ResultSet rs = stmt.executeQuery("select count(*), sum(deptno) from dept"))
            {
                rs.next();
                assertEquals(1, rs.getInt(1));
                assertEquals(50, rs.getInt(2));
            }
        }
    }

    /**
     * Each call opens a new emulator connection as HR to the named Derby database, and the caller
     * must close it.
     */
    private static Connection connect(String database) throws SQLException
    {
        OracleEmulatorDataSource emulator = new OracleEmulatorDataSource();
        emulator.setURL(ConfigurationFolder.derbyURL(database));
        emulator.setUser("HR");
        return emulator.getConnection();
    }
}
