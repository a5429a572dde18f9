/*
 * Holds four display switches for a SQL script response, fixed at construction. Callers fill a
 * Builder, whose switches all start true, and build() copies them into a new immutable instance.
 * Each accessor returns its copied flag unchanged.
 */
package oracle.dbtools.rest.script.model;

/**
 * A {@link ResponseFormat}; everything is shown unless the builder turns it off.
 */
public class ResponseFormatImpl implements ResponseFormat
{
    /**
     * Copies the builder's flags as they are at this moment, so later setter calls on the same
     * builder affect only formats built afterwards.
     */
    private ResponseFormatImpl(Builder builder)
    {
        this.binds = builder.binds;
        this.resultSetMetaData = builder.resultSetMetaData;
        this.statementInformation = builder.statementInformation;
        this.statementText = builder.statementText;
    }

    @Override
    public boolean binds()
    {
        return binds;
    }

    @Override
    public boolean resultSetMetaData()
    {
        return resultSetMetaData;
    }

    @Override
    public boolean statementInformation()
    {
        return statementInformation;
    }

    @Override
    public boolean statementText()
    {
        return statementText;
    }

    @Override
    public String toString()
    {
        return "ResponseFormat [binds=" + binds + ", resultSetMetaData=" + resultSetMetaData + ", statementInformation=" + statementInformation
                + ", statementText=" + statementText + "]";
    }

    private final boolean binds;

    private final boolean resultSetMetaData;

    private final boolean statementInformation;

    private final boolean statementText;

    /**
     * Builds a response format.
     */
    public static class Builder
    {
        public Builder()
        {
        }

        /**
         * Each call makes a new, separate instance, so one builder can produce several formats;
         * for example, setStatementText(false) followed by two build() calls gives two equal
         * objects with statementText false.
         */
        public ResponseFormat build()
        {
            return new ResponseFormatImpl(this);
        }

        public Builder setBinds(boolean binds)
        {
            this.binds = binds;
            return this;
        }

        public Builder setResultSetMetaData(boolean resultSetMetaData)
        {
            this.resultSetMetaData = resultSetMetaData;
            return this;
        }

        public Builder setStatementInformation(boolean statementInformation)
        {
            this.statementInformation = statementInformation;
            return this;
        }

        public Builder setStatementText(boolean statementText)
        {
            this.statementText = statementText;
            return this;
        }

        /**
         * Because all four start true, new Builder().build() shows binds, metadata, statement
         * information and text; only an explicit false setter hides anything.
         */
        private boolean binds = true;

        private boolean resultSetMetaData = true;

        private boolean statementInformation = true;

        private boolean statementText = true;
    }
}
