package oracle.dbtools.data.loadservice;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * How rows are loaded: how they reach the database, whether existing rows are removed first, how
 * many rows go in a batch and how many batches in a commit, how many rejected rows are reported
 * and tolerated, how dates and timestamps are written, and how rejected rows are reported.
 */
public final class LoadParmsAPI
{
    /**
     * How rows reach the database.
     */
    public enum SERVICE_METHOD
    {
        /** Inserts in JDBC batches. */
        JDBC_BATCH
    }

    /**
     * What happens to the rows already in the table.
     */
    public enum DELETE_ROWS
    {
        /** They are kept. */
        FALSE,
        /** They are deleted first. */
        TRUE,
        /** The table is truncated first. */
        TRUNCATE
    }

    /**
     * How rejected rows are reported.
     */
    public enum RESPONSE_FORMAT
    {
        /** The rejected input line, then the error. */
        RESPONSE_RAW,
        /** The insert statement with the rejected values, then the error. */
        RESPONSE_SQL
    }

    /**
     * Builds the load parameters: 50 rows a batch, 10 batches a commit, up to 50 rejected rows
     * reported, any number tolerated, dates written {@code YYYY-MM-DD}, timestamps
     * {@code YYYY-MM-DD HH24:MI:SS.FF}, rejected rows reported raw in UTF-8.
     */
    public static final class Builder
    {
        /**
         * Starts with the defaults.
         *
         * @param method how rows reach the database
         */
        public Builder(final SERVICE_METHOD method)
        {
            // The method is stored as given, without a null check. It is the only value the
            // builder cannot change later.
            this.method = method;
        }

        /**
         * Sets how many batches go in a commit.
         *
         * @param batchesPerCommit the number, 0 to commit only at the end
         * @return this
         */
        public Builder batchesPerCommit(final int batchesPerCommit)
        {
            // No range check is made, so the value reaches the parameters unchanged. 0 means
            // committing only at the end.
            this.batchesPerCommit = batchesPerCommit;
            return this;
        }

        /**
         * Sets how many rows go in a batch.
         *
         * @param batchRows the number
         * @return this
         */
        public Builder batchRows(final int batchRows)
        {
            this.batchRows = batchRows;
            return this;
        }

        /**
         * Creates the parameters.
         *
         * @return the parameters
         */
        public LoadParmsAPI build()
        {
            // Every call takes a snapshot of the builder's current values. Setters called
            // afterwards change only later builds, never parameters already built.
            return new LoadParmsAPI(this);
        }

        /**
         * Sets how dates are written in the input, as an Oracle format model.
         *
         * @param dateFormat the format, such as {@code YYYY-MM-DD}
         * @return this
         */
        public Builder dateFormat(final String dateFormat)
        {
            this.dateFormat = dateFormat;
            return this;
        }

        /**
         * Sets what happens to the rows already in the table.
         *
         * @param deleteRows the choice
         * @return this
         */
        public Builder deleteRows(final DELETE_ROWS deleteRows)
        {
            this.deleteRows = deleteRows;
            return this;
        }

        /**
         * Sets how many rejected rows are reported.
         *
         * @param errors the number, -1 for all
         * @return this
         */
        public Builder errors(final int errors)
        {
            // No range check is made. -1 means every rejected row is reported.
            this.errors = errors;
            return this;
        }

        /**
         * Sets how many rejected rows are tolerated before the load stops.
         *
         * @param errorsMax the number, -1 for any number
         * @return this
         */
        public Builder errorsMax(final int errorsMax)
        {
            this.errorsMax = errorsMax;
            return this;
        }

        /**
         * Sets the locale numbers are written in.
         *
         * @param locale the locale
         * @return this
         */
        public Builder locale(final Locale locale)
        {
            this.locale = locale;
            return this;
        }

        /**
         * Maps the column names of the input to the names of the table's columns.
         *
         * @param columnAliases input name to table column name
         * @return this
         */
        public Builder mapColumnNames(final Map<String, String> columnAliases)
        {
            // The map is copied into a new LinkedHashMap, so the caller's iteration order is kept
            // and later changes to the caller's map do not reach this builder. A null map throws
            // NullPointerException here rather than at build time.
            this.columnAliases = new LinkedHashMap<>(columnAliases);
            return this;
        }

        /**
         * Sets the character encoding of the report.
         *
         * @param responseEncoding the encoding name
         * @return this
         */
        public Builder responseEncoding(final String responseEncoding)
        {
            this.responseEncoding = responseEncoding;
            return this;
        }

        /**
         * Sets how rejected rows are reported.
         *
         * @param responseFormat the format
         * @return this
         */
        public Builder responseFormat(final RESPONSE_FORMAT responseFormat)
        {
            this.responseFormat = responseFormat;
            return this;
        }

        /**
         * Sets how timestamps are written in the input, as an Oracle format model.
         *
         * @param timestampFormat the format
         * @return this
         */
        public Builder timestampFormat(final String timestampFormat)
        {
            this.timestampFormat = timestampFormat;
            return this;
        }

        /**
         * Sets how timestamps with a time zone are written in the input, as an Oracle format
         * model.
         *
         * @param timestampTZFormat the format
         * @return this
         */
        public Builder timestampTZFormat(final String timestampTZFormat)
        {
            this.timestampTZFormat = timestampTZFormat;
            return this;
        }

        /**
         * With the defaults, 10 batches of 50 rows each make 500 rows per commit.
         */
        private int batchesPerCommit = 10;
        private int batchRows = 50;
        /**
         * The empty default is shared and immutable. Neither the builder nor the built parameters
         * ever write to it, since both replace it with copies.
         */
        private Map<String, String> columnAliases = Collections.emptyMap();
        private String dateFormat = "YYYY-MM-DD";
        private DELETE_ROWS deleteRows = DELETE_ROWS.FALSE;
        /**
         * By default at most 50 rejected rows are reported, even though any number is tolerated.
         */
        private int errors = 50;
        /**
         * -1 means any number of rejected rows is tolerated, so by default a load does not stop on
         * errors.
         */
        private int errorsMax = -1;
        /**
         * There is no default, so the locale stays null unless it is set. A null locale means
         * plain decimal numbers.
         */
        private Locale locale;
        private final SERVICE_METHOD method;
        /**
         * This stores the charset's canonical name as a string, "UTF-8", not a Charset object.
         */
        private String responseEncoding = StandardCharsets.UTF_8.name();
        private RESPONSE_FORMAT responseFormat = RESPONSE_FORMAT.RESPONSE_RAW;
        private String timestampFormat = "YYYY-MM-DD HH24:MI:SS.FF";
        private String timestampTZFormat = "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM";
    }

    /**
     * The constructor is private, so instances come only from Builder.build(). Every field is
     * final, so the parameters cannot change once built.
     */
    private LoadParmsAPI(final Builder b)
    {
        this.batchesPerCommit = b.batchesPerCommit;
        this.batchRows = b.batchRows;
        // This is a second copy, so built parameters never share a map with the builder. The
        // unmodifiable view makes columnAliases() read-only: put or remove on it throws
        // UnsupportedOperationException. The input order is still kept.
        this.columnAliases = Collections.unmodifiableMap(new LinkedHashMap<>(b.columnAliases));
        this.dateFormat = b.dateFormat;
        this.deleteRows = b.deleteRows;
        this.errors = b.errors;
        this.errorsMax = b.errorsMax;
        this.locale = b.locale;
        this.method = b.method;
        this.responseEncoding = b.responseEncoding;
        this.responseFormat = b.responseFormat;
        this.timestampFormat = b.timestampFormat;
        this.timestampTZFormat = b.timestampTZFormat;
    }

    /** @return how many batches go in a commit, 0 to commit only at the end */
    public int batchesPerCommit()
    {
        return batchesPerCommit;
    }

    /** @return how many rows go in a batch */
    public int batchRows()
    {
        return batchRows;
    }

    /** @return the input column name to table column name mapping */
    public Map<String, String> columnAliases()
    {
        return columnAliases;
    }

    /** @return the date format model */
    public String dateFormat()
    {
        return dateFormat;
    }

    /** @return what happens to the rows already in the table */
    public DELETE_ROWS deleteRows()
    {
        return deleteRows;
    }

    /** @return how many rejected rows are reported, -1 for all */
    public int errors()
    {
        return errors;
    }

    /** @return how many rejected rows are tolerated, -1 for any number */
    public int errorsMax()
    {
        return errorsMax;
    }

    /** @return the locale numbers are written in, null for plain decimal numbers */
    public Locale locale()
    {
        return locale;
    }

    /** @return how rows reach the database */
    public SERVICE_METHOD method()
    {
        return method;
    }

    /** @return the character encoding of the report */
    public String responseEncoding()
    {
        return responseEncoding;
    }

    /** @return how rejected rows are reported */
    public RESPONSE_FORMAT responseFormat()
    {
        return responseFormat;
    }

    /** @return the timestamp format model */
    public String timestampFormat()
    {
        return timestampFormat;
    }

    /** @return the format model of timestamps with a time zone */
    public String timestampTZFormat()
    {
        return timestampTZFormat;
    }

    private final int batchesPerCommit;
    private final int batchRows;
    private final Map<String, String> columnAliases;
    private final String dateFormat;
    private final DELETE_ROWS deleteRows;
    private final int errors;
    private final int errorsMax;
    private final Locale locale;
    private final SERVICE_METHOD method;
    private final String responseEncoding;
    private final RESPONSE_FORMAT responseFormat;
    private final String timestampFormat;
    private final String timestampTZFormat;
}
