/*
 * Loads delimited text into a table and reports the outcome as an ExitCode. load() opens the
 * report writer around run() and turns any failure into a rollback and FAILURE. run() reads the
 * header through Records, checks the named columns against the database metadata, and builds one
 * parameterized insert. It then feeds rows to execute() in batches, and execute() binds each row
 * through bind() and value(). Date models are turned into formatters once per load and cached in
 * formatters. Auto-commit is switched off while the rows are inserted and restored at the end.
 */
package oracle.dbtools.data.loadservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;

/**
 * Loads delimited text into a table: the first line names the columns, each further line is a
 * row. Rows are inserted in JDBC batches with their values bound as parameters, converted to the
 * column types the database reports; dates and timestamps are read with the configured format
 * models. A batch that fails is inserted again row by row, so only the bad rows are rejected;
 * rejected rows are reported to the error stream, followed by a summary line.
 */
public final class LoadAPI
{
    /**
     * Builds a load.
     */
    public static final class Builder
    {
        /**
         * Starts a load.
         *
         * @param conn the connection, used as it is; the load commits its work
         * @param schemaName the table's schema
         * @param objectName the table
         * @param input the delimited text
         * @param errors where rejected rows and the summary are written
         */
        public Builder(final Connection conn, final String schemaName, final String objectName, final InputStream input,
                final OutputStream errors)
        {
            // The connection is used as given and is not closed by the load, but its auto-commit
            // setting is changed temporarily while rows are inserted.
            this.conn = conn;
            this.schemaName = schemaName;
            this.objectName = objectName;
            this.input = input;
            this.errors = errors;
        }

        /**
         * Creates the load.
         *
         * @return the load
         */
        public LoadAPI build()
        {
            return new LoadAPI(this);
        }

        /**
         * Sets the load parameters.
         *
         * @param loadParms the parameters
         * @return this
         */
        public Builder loadParms(final LoadParmsAPI loadParms)
        {
            this.loadParms = loadParms;
            return this;
        }

        /**
         * Sets where progress is logged.
         *
         * @param logger the logger
         * @return this
         */
        public Builder logger(final Logger logger)
        {
            this.logger = logger;
            return this;
        }

        /**
         * Sets how the input is read.
         *
         * @param readParms the parameters
         * @return this
         */
        public Builder readParms(final ReadParmsDelimitedAPI readParms)
        {
            this.readParms = readParms;
            return this;
        }

        private final Connection conn;
        private final OutputStream errors;
        private final InputStream input;
        /**
         * By default, loads use the JDBC batch method with whatever defaults the LoadParmsAPI
         * builder supplies.
         */
        private LoadParmsAPI loadParms = new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH).build();
        private Logger logger = Logger.getLogger(LoadAPI.class.getName());
        private final String objectName;
        private ReadParmsDelimitedAPI readParms = new ReadParmsDelimitedAPI.Builder().build();
        private final String schemaName;
    }

    private LoadAPI(final Builder b)
    {
        this.conn = b.conn;
        this.schemaName = b.schemaName;
        this.objectName = b.objectName;
        this.input = b.input;
        this.errors = b.errors;
        this.loadParms = b.loadParms;
        this.readParms = b.readParms;
        this.logger = b.logger;
    }

    /**
     * Runs the load.
     *
     * @return {@link ExitCode#SUCCESS} when every row was loaded, {@link ExitCode#WARNING} when some
     *         were rejected, {@link ExitCode#FAILURE} when the load stopped early or could not run
     */
    public ExitCode load()
    {
        Writer report = null;
        try
        {
            // The writer wraps the caller's error stream and is flushed but never closed, so the
            // caller's stream stays open.
            report = new OutputStreamWriter(errors, loadParms.responseEncoding());
            final ExitCode exitCode = run(report);
            report.flush();
            return exitCode;
        }
        catch (final IOException | SQLException | RuntimeException e)
        {
            // Any I/O, SQL or runtime failure ends the load here. Pending work is rolled back and
            // the message is written to the report.
            logger.log(Level.WARNING, "Load into " + objectName + " failed", e);
            try
            {
                rollback();
                if (report != null)
                {
                    report.write("Load failed: " + e.getMessage() + "\n");
                    report.flush();
                }
            }
            catch (final IOException reportFailure)
            {
                logger.log(Level.FINE, "Could not report the failure", reportFailure);
            }
            return ExitCode.FAILURE;
        }
    }

    private ExitCode run(final Writer report) throws IOException, SQLException
    {
        final Records records = new Records(
                new BufferedReader(new InputStreamReader(input, readParms.encoding())), readParms);
        // The first non-blank record is the header. Empty input yields FAILURE without touching
        // the table.
        final List<String> header = records.next();
        if (header == null)
        {
            report.write("No column names found in the input\n");
            return ExitCode.FAILURE;
        }
        final String table = qualified(schemaName, objectName);
        final List<String> columns = new ArrayList<>();
        for (final String name : header)
        {
            // Aliases are looked up by the header text as read, and the result is then made into a
            // quoted identifier. For example, emp_name becomes "EMP_NAME".
            final String mapped = loadParms.columnAliases().getOrDefault(name, name);
            columns.add(identifier(mapped.trim()));
        }
        // This must come before any insert, so a missing table or an unknown header column fails
        // the load before any rows are deleted.
        final Map<String, Integer> types = columnTypes(columns);
        final String sql = insert(table, columns);
        final boolean autoCommit = conn.getAutoCommit();
        // Auto-commit is switched off so that savepoints, batch rollbacks and periodic commits
        // work. The finally block restores the caller's setting.
        conn.setAutoCommit(false);
        int loaded = 0;
        int rejected = 0;
        int batches = 0;
        // Counts records, not physical lines: the header is 1, blank lines are skipped, and an
        // enclosed field spanning lines still counts as one record.
        long line = 1;
        boolean stopped = false;
        try (PreparedStatement insert = conn.prepareStatement(sql))
        {
            // Deletion runs after auto-commit is switched off and before the first insert.
            deleteRows(table);
            final List<Row> batch = new ArrayList<>();
            for (List<String> fields = records.next(); fields != null; fields = records.next())
            {
                line++;
                batch.add(new Row(line, records.lastRecord(), fields));
                // A batch size below 1 is treated as 1, so each row then forms its own batch.
                if (batch.size() >= Math.max(1, loadParms.batchRows()))
                {
                    final int failed = execute(insert, batch, columns, types, report, sql, rejected);
                    loaded += batch.size() - failed;
                    rejected += failed;
                    batch.clear();
                    batches++;
                    // Commits every N full batches. For example, batchRows 100 and
                    // batchesPerCommit 5 commit after every 500 rows. A value of 0 or less leaves
                    // all commits to the end.
                    if (loadParms.batchesPerCommit() > 0 && batches % loadParms.batchesPerCommit() == 0)
                    {
                        conn.commit();
                    }
                    // The reject limit is checked only after a full batch, so the load can run
                    // past the limit by up to one batch before stopping.
                    if (tooMany(rejected))
                    {
                        stopped = true;
                        break;
                    }
                }
            }
            // The last partial batch runs only when the load was not stopped. It can still push
            // the reject count over the limit.
            if (!stopped && !batch.isEmpty())
            {
                final int failed = execute(insert, batch, columns, types, report, sql, rejected);
                loaded += batch.size() - failed;
                rejected += failed;
                stopped = tooMany(rejected);
            }
            // Commits the rows that were kept, even when the load stopped early.
            conn.commit();
        }
        catch (final IOException | SQLException | RuntimeException e)
        {
            // Undoes the work since the last commit before the error reaches load(). Earlier
            // periodic commits stay in place.
            rollback();
            throw e;
        }
        finally
        {
            conn.setAutoCommit(autoCommit);
        }
        report.write("Rows loaded: " + loaded + ", rows rejected: " + rejected + (stopped ? ", load stopped" : "")
                + "\n");
        logger.fine("Loaded " + loaded + " rows into " + table + ", rejected " + rejected);
        if (stopped)
        {
            return ExitCode.FAILURE;
        }
        // Stopping takes precedence. Otherwise, any rejected row turns SUCCESS into WARNING.
        return rejected == 0 ? ExitCode.SUCCESS : ExitCode.WARNING;
    }

    /**
     * Inserts a batch; when the batch fails, it is rolled back and its rows inserted one at a
     * time, so only the bad rows are rejected.
     *
     * @return the number of rows rejected
     */
    private int execute(final PreparedStatement insert, final List<Row> batch, final List<String> columns,
            final Map<String, Integer> types, final Writer report, final String sql, final int rejectedSoFar)
            throws SQLException, IOException
    {
        // The savepoint marks the start of this batch, so a failed batch can be undone without
        // losing earlier uncommitted batches.
        final Savepoint savepoint = conn.setSavepoint();
        final List<Row> bindable = new ArrayList<>();
        int rejected = 0;
        for (final Row row : batch)
        {
            try
            {
                bind(insert, row, columns, types);
                insert.addBatch();
                bindable.add(row);
            }
            catch (final IllegalArgumentException | DateTimeParseException | SQLException e)
            {
                // Rows that cannot be bound are rejected at once and never reach the database or
                // the row-by-row retry. The running index, which includes the earlier total,
                // drives the report cap in reject().
                reject(report, sql, row, e, rejectedSoFar + rejected++);
            }
        }
        try
        {
            insert.executeBatch();
            conn.releaseSavepoint(savepoint);
            return rejected;
        }
        catch (final SQLException e)
        {
            // The failed batch is cleared and rolled back to the savepoint, so none of its rows
            // stay inserted before the rows are retried one by one.
            insert.clearBatch();
            conn.rollback(savepoint);
        }
        for (final Row row : bindable)
        {
            // Each retried row gets its own savepoint, so one failed insert leaves the rows
            // already inserted in this batch in place.
            final Savepoint single = conn.setSavepoint();
            try
            {
                bind(insert, row, columns, types);
                insert.executeUpdate();
                conn.releaseSavepoint(single);
            }
            catch (final SQLException e)
            {
                conn.rollback(single);
                reject(report, sql, row, e, rejectedSoFar + rejected++);
            }
        }
        return rejected;
    }

    private void bind(final PreparedStatement insert, final Row row, final List<String> columns,
            final Map<String, Integer> types) throws SQLException
    {
        // Extra values are an error, while missing trailing values are bound as null. With 3
        // columns, the row "a,b" binds a, b and null.
        if (row.fields.size() > columns.size())
        {
            throw new IllegalArgumentException("The row has " + row.fields.size() + " values, the table "
                    + columns.size() + " columns");
        }
        for (int i = 0; i < columns.size(); i++)
        {
            final String text = i < row.fields.size() ? row.fields.get(i) : null;
            final Integer type = types.get(columns.get(i));
            final int sqlType = type == null ? Types.VARCHAR : type;
            // Empty text, such as the last field of "a,", is bound as SQL NULL of the column's
            // type.
            if (text == null || text.isEmpty())
            {
                insert.setNull(i + 1, sqlType);
            }
            else
            {
                // DATE values are bound as TIMESTAMP, because value() returns a Timestamp that
                // carries the time part.
                insert.setObject(i + 1, value(text, sqlType), sqlType(sqlType));
            }
        }
    }

    private Map<String, Integer> columnTypes(final List<String> columns) throws SQLException
    {
        final Map<String, Integer> types = new HashMap<>();
        final DatabaseMetaData metadata = conn.getMetaData();
        // Metadata is searched with the unquoted forms of the names, which are upper case for
        // simple names. A null schema places no restriction on the schema.
        try (ResultSet rs = metadata.getColumns(null, unquoted(schemaKey()), unquoted(identifier(objectName)), null))
        {
            while (rs.next())
            {
                // Each database column name is quoted the same way run() quotes header names, so
                // the lookups below compare like with like.
                types.put(identifier(quote(rs.getString("COLUMN_NAME"))), rs.getInt("DATA_TYPE"));
            }
        }
        // An empty result is reported as a missing table.
        if (types.isEmpty())
        {
            throw new SQLException("The table " + qualified(schemaName, objectName) + " was not found");
        }
        for (final String column : columns)
        {
            if (!types.containsKey(column))
            {
                throw new SQLException("The table " + objectName + " has no column " + unquoted(column));
            }
        }
        return types;
    }

    /**
     * Whether existing rows are deleted depends on deleteRows(): TRUE deletes them, TRUNCATE
     * truncates the table, and any other setting leaves the rows in place.
     */
    private void deleteRows(final String table) throws SQLException
    {
        final String sql;
        switch (loadParms.deleteRows())
        {
        case TRUE:
            sql = "delete from " + table;
            break;
        case TRUNCATE:
            sql = "truncate table " + table;
            break;
        default:
            return;
        }
        try (Statement stmt = conn.createStatement())
        {
            stmt.execute(sql);
        }
    }

    private String insert(final String table, final List<String> columns)
    {
        // With table "S"."T" and columns "A" and "B", this gives insert into "S"."T" ("A", "B")
        // values (?, ?).
        final StringBuilder b = new StringBuilder("insert into ").append(table).append(" (");
        final StringBuilder values = new StringBuilder(" values (");
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
            {
                b.append(", ");
                values.append(", ");
            }
            b.append(columns.get(i));
            values.append('?');
        }
        return b.append(')').append(values).append(')').toString();
    }

    private void reject(final Writer report, final String sql, final Row row, final Exception e, final int index)
            throws IOException
    {
        // A non-negative errors() setting limits how many rejected rows are written, counting from
        // 0 across the whole load. A negative setting writes them all. Rows beyond the limit are
        // still counted as rejected.
        if (loadParms.errors() >= 0 && index >= loadParms.errors())
        {
            return;
        }
        // With the SQL response format, the insert text and parsed field list are reported.
        // Otherwise the raw record as read is reported.
        final String what = loadParms.responseFormat() == LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_SQL
                ? sql + " " + row.fields : row.record;
        report.write("Line " + row.line + ": " + what + "\n  " + e.getMessage() + "\n");
    }

    private void rollback()
    {
        try
        {
            // In auto-commit mode there is no open transaction to undo, so the rollback is
            // skipped.
            if (!conn.getAutoCommit())
            {
                conn.rollback();
            }
        }
        catch (final SQLException e)
        {
            logger.log(Level.FINE, "Rollback failed", e);
        }
    }

    private String schemaKey()
    {
        return schemaName == null ? null : identifier(schemaName);
    }

    private boolean tooMany(final int rejected)
    {
        // A negative errorsMax means no limit. Otherwise the load stops once the count is strictly
        // greater than the limit, so errorsMax 0 stops at the first rejection.
        return loadParms.errorsMax() >= 0 && rejected > loadParms.errorsMax();
    }

    /**
     * Converts text to the Java value bound for a column type.
     */
    private Object value(final String text, final int sqlType)
    {
        switch (sqlType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            // Every numeric column type is read as a BigDecimal, so precision is kept and the
            // driver converts it to the column type.
            return number(text.trim());
        case Types.DATE:
            return Timestamp.valueOf(dateTime(text.trim(), loadParms.dateFormat()));
        case Types.TIMESTAMP:
            return Timestamp.valueOf(dateTime(text.trim(), loadParms.timestampFormat()));
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return OffsetDateTime.parse(text.trim(),
                    formatters.computeIfAbsent(loadParms.timestampTZFormat(), LoadAPI::formatter));
        case Types.BOOLEAN:
        case Types.BIT:
            // Boolean.valueOf gives true only for "true" in any case. Any other text gives false.
            return Boolean.valueOf(text.trim());
        default:
            return text;
        }
    }

    private BigDecimal number(final String text)
    {
        if (loadParms.locale() == null)
        {
            // Without a locale, the text must be in BigDecimal's own syntax, such as 1234.5 or
            // 1.2E3.
            return new BigDecimal(text);
        }
        final NumberFormat format = NumberFormat.getNumberInstance(loadParms.locale());
        if (format instanceof DecimalFormat)
        {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        final ParsePosition position = new ParsePosition(0);
        final Number n = format.parse(text, position);
        // The whole text must be used. With a German locale, "1.234,5" gives 1234.5, while "12abc"
        // is rejected even though its prefix parses.
        if (n == null || position.getIndex() != text.length())
        {
            throw new NumberFormatException("Not a number: " + text);
        }
        return new BigDecimal(n.toString());
    }

    /**
     * Reads a date or timestamp: first with the format model, falling back to the plain JDBC form
     * {@code yyyy-mm-dd[ hh:mm:ss[.f...]]}.
     */
    private LocalDateTime dateTime(final String text, final String model)
    {
        try
        {
            final DateTimeFormatter formatter = formatters.computeIfAbsent(model, LoadAPI::formatter);
            try
            {
                return LocalDateTime.parse(text, formatter);
            }
            catch (final DateTimeParseException e)
            {
                // Models with no time fields cannot build a LocalDateTime, so the text is read as
                // a date at midnight.
                return LocalDate.parse(text, formatter).atStartOfDay();
            }
        }
        catch (final DateTimeParseException | IllegalArgumentException e)
        {
            // This is reached when the model fails or cannot be built. Ten characters are read as
            // an ISO date. Anything else must match the Timestamp text form, with a T accepted in
            // place of the space. If both fail, the row is rejected.
            if (text.length() == 10)
            {
                return LocalDate.parse(text).atStartOfDay();
            }
            return Timestamp.valueOf(text.replace('T', ' ')).toLocalDateTime();
        }
    }

    /**
     * Turns an Oracle format model, such as {@code YYYY-MM-DD HH24:MI:SS.FF}, into a formatter.
     */
    static DateTimeFormatter formatter(final String model)
    {
        final DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().parseCaseInsensitive();
        final String m = model.toUpperCase(Locale.ROOT);
        int i = 0;
        // Longer tokens are tested before their prefixes, such as YYYY before YY, HH24 before HH,
        // and MONTH before MON. For example, "YYYY-MM-DD HH24:MI:SS.FF" becomes year, '-', month,
        // '-', day, ' ', hour, ':', minute, ':', second, '.', then an optional fraction.
        while (i < m.length())
        {
            if (m.startsWith("YYYY", i))
            {
                b.appendValue(ChronoField.YEAR, 4);
                i += 4;
            }
            else if (m.startsWith("HH24", i))
            {
                b.appendValue(ChronoField.HOUR_OF_DAY, 2);
                i += 4;
            }
            else if (m.startsWith("HH12", i))
            {
                b.appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 2);
                i += 4;
            }
            else if (m.startsWith("MONTH", i))
            {
                b.appendText(ChronoField.MONTH_OF_YEAR, java.time.format.TextStyle.FULL);
                i += 5;
            }
            else if (m.startsWith("MON", i))
            {
                b.appendText(ChronoField.MONTH_OF_YEAR, java.time.format.TextStyle.SHORT);
                i += 3;
            }
            else if (m.startsWith("TZH", i))
            {
                // The offset is read as a sign, hours and minutes, so a following :TZM is skipped
                // rather than parsed again.
                b.appendOffset("+HH:MM", "+00:00");
                i += 3;
                if (m.startsWith(":TZM", i))
                {
                    i += 4;
                }
            }
            else if (m.startsWith("FF", i))
            {
                i += 2;
                // A precision such as FF3 is skipped. The fraction always accepts 0 to 9 digits.
                while (i < m.length() && Character.isDigit(m.charAt(i)))
                {
                    i++;
                }
                b.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, false).optionalEnd();
            }
            else if (m.startsWith("YY", i))
            {
                // Two-digit years fall in 2000 to 2099, so 99 is read as 2099.
                b.appendValueReduced(ChronoField.YEAR, 2, 2, 2000);
                i += 2;
            }
            else if (m.startsWith("MM", i))
            {
                b.appendValue(ChronoField.MONTH_OF_YEAR, 2);
                i += 2;
            }
            else if (m.startsWith("DD", i))
            {
                b.appendValue(ChronoField.DAY_OF_MONTH, 2);
                i += 2;
            }
            else if (m.startsWith("HH", i))
            {
                // Plain HH is a 12-hour clock, the same as HH12.
                b.appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 2);
                i += 2;
            }
            else if (m.startsWith("MI", i))
            {
                b.appendValue(ChronoField.MINUTE_OF_HOUR, 2);
                i += 2;
            }
            else if (m.startsWith("SS", i))
            {
                b.appendValue(ChronoField.SECOND_OF_MINUTE, 2);
                i += 2;
            }
            else if (m.startsWith("AM", i) || m.startsWith("PM", i))
            {
                b.appendText(ChronoField.AMPM_OF_DAY);
                i += 2;
            }
            else if (m.charAt(i) == '"')
            {
                final int end = m.indexOf('"', i + 1);
                final int stop = end == -1 ? m.length() : end;
                // Quoted text is copied from the model as written, not upper-cased. A missing
                // closing quote takes the rest of the model.
                b.appendLiteral(model.substring(i + 1, stop));
                i = stop + 1;
            }
            else
            {
                // Any other character, in its original case, must appear literally in the input.
                b.appendLiteral(model.charAt(i));
                i++;
            }
        }
        // Uses root-locale text for month names and AM/PM, matched without regard to case.
        return b.toFormatter(Locale.ROOT);
    }

    /**
     * The identifier as written in SQL: simple names in upper case and quoted, names already
     * quoted kept as they are.
     */
    private static String identifier(final String name)
    {
        // Already quoted names are kept as written, and a lone quote character is quoted like any
        // other name.
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
        {
            return name;
        }
        if (name.matches("[A-Za-z][A-Za-z0-9_$#]*"))
        {
            // Simple names are upper-cased before quoting, so emp_name and EMP_NAME name the same
            // column.
            return quote(name.toUpperCase(Locale.ROOT));
        }
        // Other names keep their case and only have embedded quotes doubled. For example, Emp Name
        // becomes "Emp Name".
        return quote(name);
    }

    private static String qualified(final String schema, final String object)
    {
        return schema == null ? identifier(object) : identifier(schema) + "." + identifier(object);
    }

    private static String quote(final String name)
    {
        // Embedded double quotes are doubled, following SQL quoted-identifier syntax.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static int sqlType(final int sqlType)
    {
        return sqlType == Types.DATE ? Types.TIMESTAMP : sqlType;
    }

    private static String unquoted(final String identifier)
    {
        if (identifier == null)
        {
            return null;
        }
        // Expects a quoted identifier: it strips the outer quotes and undoes the doubling. For
        // example, "A""B" becomes A"B.
        return identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"");
    }

    /**
     * One input row.
     */
    private static final class Row
    {
        Row(final long line, final String record, final List<String> fields)
        {
            this.line = line;
            this.record = record;
            this.fields = fields;
        }

        private final List<String> fields;
        private final long line;
        private final String record;
    }

    /**
     * Reads delimited records; an enclosed field may hold delimiters and line ends.
     */
    private static final class Records
    {
        Records(final BufferedReader in, final ReadParmsDelimitedAPI parms)
        {
            this.in = in;
            // An empty or missing delimiter means a comma, and a missing right enclosure reuses
            // the left one.
            this.delimiter = parms.delimiter() == null || parms.delimiter().isEmpty() ? "," : parms.delimiter();
            this.left = parms.enclosureLeft();
            this.right = parms.enclosureRight() == null ? parms.enclosureLeft() : parms.enclosureRight();
            this.rightDouble = parms.enclosureRightDouble();
            // The line end defaults to a newline. A carriage return before it is stripped in
            // readRecord, so CRLF input also works.
            this.lineEnd = parms.lineEnd() == null || parms.lineEnd().isEmpty() ? "\n" : parms.lineEnd();
            this.lineMax = parms.lineMax();
        }

        String lastRecord()
        {
            return last;
        }

        /**
         * The fields of the next record; null at the end of the input. Blank lines are skipped.
         */
        List<String> next() throws IOException
        {
            while (true)
            {
                final String record = readRecord();
                if (record == null)
                {
                    return null;
                }
                if (!record.trim().isEmpty())
                {
                    // Keeps the raw text of the record for reject reports.
                    last = record;
                    return split(record);
                }
            }
        }

        private String readRecord() throws IOException
        {
            final StringBuilder b = new StringBuilder();
            boolean enclosed = false;
            int c;
            while ((c = in.read()) != -1)
            {
                b.append((char) c);
                // A positive lineMax limits each record, including any line ends inside enclosed
                // fields.
                if (lineMax > 0 && b.length() > lineMax)
                {
                    throw new IOException("A line is longer than " + lineMax + " characters");
                }
                // An enclosure opens only at the start of a field, after optional spaces. A quote
                // in the middle of unenclosed text is ordinary data.
                if (!enclosed && left != null && !left.isEmpty() && endsWith(b, left) && atFieldStart(b, left))
                {
                    enclosed = true;
                }
                else if (enclosed && right != null && !right.isEmpty() && endsWith(b, right))
                {
                    // A doubled closing character stands for one and keeps the field open.
                    in.mark(1);
                    final int next = in.read();
                    // Doubling is recognized only for a single-character enclosure. Otherwise the
                    // peeked character is pushed back, and the field closes.
                    if (rightDouble && right.length() == 1 && next == right.charAt(0))
                    {
                        b.append((char) next);
                    }
                    else
                    {
                        in.reset();
                        enclosed = false;
                    }
                }
                else if (!enclosed && endsWith(b, lineEnd))
                {
                    // Line ends are recognized only outside enclosures, so an enclosed field may
                    // span lines.
                    b.setLength(b.length() - lineEnd.length());
                    if (b.length() > 0 && b.charAt(b.length() - 1) == '\r')
                    {
                        b.setLength(b.length() - 1);
                    }
                    return b.toString();
                }
            }
            // At end of input, text left without a final line end is still a record, and nothing
            // read at all means no more records.
            if (b.length() == 0)
            {
                return null;
            }
            if (b.charAt(b.length() - 1) == '\r')
            {
                b.setLength(b.length() - 1);
            }
            return b.toString();
        }

        private boolean atFieldStart(final StringBuilder b, final String enclosure)
        {
            final int start = b.length() - enclosure.length();
            // Trailing spaces are ignored, so for a comma delimiter, both `a, "b"` and `a,"b"`
            // open an enclosure.
            final String before = b.substring(0, start).replaceAll(" +$", "");
            return before.isEmpty() || before.endsWith(delimiter);
        }

        private List<String> split(final String record)
        {
            final List<String> fields = new ArrayList<>();
            int i = 0;
            final int length = record.length();
            while (true)
            {
                final StringBuilder field = new StringBuilder();
                int j = i;
                // Leading spaces are skipped only to find an enclosure. Unenclosed fields are
                // trimmed below instead.
                while (j < length && record.charAt(j) == ' ')
                {
                    j++;
                }
                if (left != null && !left.isEmpty() && record.startsWith(left, j))
                {
                    j += left.length();
                    while (j < length)
                    {
                        if (record.startsWith(right, j))
                        {
                            if (rightDouble && record.startsWith(right + right, j))
                            {
                                field.append(right);
                                j += 2 * right.length();
                                continue;
                            }
                            j += right.length();
                            break;
                        }
                        field.append(record.charAt(j++));
                    }
                    // Enclosed text is kept untrimmed, and anything between the closing enclosure
                    // and the next delimiter is dropped. For example, `1, "x,y" ,z` splits into 1,
                    // x,y and z.
                    final int next = record.indexOf(delimiter, j);
                    fields.add(field.toString());
                    if (next == -1)
                    {
                        break;
                    }
                    i = next + delimiter.length();
                }
                else
                {
                    final int next = record.indexOf(delimiter, i);
                    // A trailing delimiter yields a final empty field. For example, "a," splits
                    // into a and an empty field, which bind() stores as null.
                    fields.add((next == -1 ? record.substring(i) : record.substring(i, next)).trim());
                    if (next == -1)
                    {
                        break;
                    }
                    i = next + delimiter.length();
                }
            }
            return fields;
        }

        private static boolean endsWith(final StringBuilder b, final String suffix)
        {
            final int start = b.length() - suffix.length();
            // Checks only the characters at the very end of the buffer.
            return start >= 0 && b.indexOf(suffix, start) == start;
        }

        private final String delimiter;
        private final BufferedReader in;
        private String last;
        private final String left;
        private final String lineEnd;
        private final int lineMax;
        private final String right;
        private final boolean rightDouble;
    }

    private final Connection conn;
    private final OutputStream errors;
    /** The formatters of the format models, made once per load rather than once per value. */
    private final Map<String, DateTimeFormatter> formatters = new HashMap<>();
    private final InputStream input;
    private final LoadParmsAPI loadParms;
    private final Logger logger;
    private final String objectName;
    private final ReadParmsDelimitedAPI readParms;
    private final String schemaName;
}
