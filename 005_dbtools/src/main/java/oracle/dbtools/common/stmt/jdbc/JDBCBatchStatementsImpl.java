/*
 * Splits a script into separate SQL statements and runs each in turn on a connection with
 * executeUpdate, closing every PreparedStatement after it runs. Text is gathered through the
 * Builder. A StatementIterator walks LiteralTextFilter tokens and cuts only TEXT tokens, at ";",
 * at ";" followed by "/", or at a line holding only "/". Separators inside other token kinds
 * therefore stay in the statement.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.stmt.LiteralTextFilter;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.M2NIterator;

public class JDBCBatchStatementsImpl implements JDBCBatchStatements {

    private JDBCBatchStatementsImpl(CharSequence text) {
        this.text = text;
    }

    /**
     * Stops at the first failing statement; statements already run are not undone here, and the
     * iterator is closed either way.
     */
    @Override
    public void execute(Connection conn) throws SQLException {
        Iterator<String> stmts = new StatementIterator(text);
        try {
            while (stmts.hasNext()) {
                PreparedStatement ps = null;
                try {
                    String sql = stmts.next();
                    ps = conn.prepareStatement(sql);
                    ps.executeUpdate();
                } finally {
                    Closeables.close(ps);
                }
            }
        } finally {
            Closeables.close(stmts);
        }
    }

    @Override
    public Builder modify() {
        return null;
    }

    static class Builder implements JDBCBatchStatements.Builder {
        @Override
        public Builder append(char c) throws IOException {
            text.append(c);
            return this;
        }

        @Override
        public Builder append(CharSequence text) {
            this.text.append(text);
            return this;
        }

        @Override
        public Builder append(CharSequence csq, int start, int end) throws IOException {
            text.append(csq, start, end);
            return this;
        }

        @Override
        public JDBCBatchStatements build() {
            return new JDBCBatchStatementsImpl(text.toString());
        }

        @Override
        public Builder clear() {
            text.setLength(0);
            return this;
        }

        private final StringBuilder text = new StringBuilder();
    }

    private static class StatementIterator extends M2NIterator<LiteralTextFilter.TextToken, String> {

        public StatementIterator(CharSequence text) {
            super(new LiteralTextFilter(text));
        }

        /**
         * Trims each statement, drops empty ones and strips a trailing newline-slash, so "select 1
         * from dual\n/" becomes "select 1 from dual".
         */
        protected void add(CharSequence text) {
            String trimmed = text.toString().trim();
            if (trimmed.length() > 0) {
                if(trimmed.endsWith("\n/")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 2);
                }
                super.add(trimmed);
            }
        }

        protected void append(CharSequence text) {
            stmt.append(text);
        }

        /**
         * Emits any text still buffered when the tokens run out, which covers a last statement
         * with no terminator.
         */
        protected void finished() {
            if (stmt.length() > 0) 
                add(stmt);
        }

        /**
         * For the TEXT token "a;b;c", "a" completes the buffered statement, "b" is emitted alone
         * and "c" starts a new buffer, while a token with no separator just grows the buffer.
         * Because split drops trailing empty strings, "a;" yields one segment and "a" stays
         * buffered.
         */
        @Override
        protected void process(LiteralTextFilter.TextToken token) {
            if (LiteralTextFilter.TokenType.TEXT == token.type()) {
                String text = token.text().toString();
                String[] segments = text.split("(;\\s*/\\s*|;|\\n/\\n)");
                if (segments.length == 1) {
                    append(segments[0]);
                } else {
                    append(segments[0]);
                    add(stmt);
                    stmt = new StringBuilder();
                    if (segments.length > 2) {
                        for(int i = 1; i < segments.length - 1; i++) {
                            add(segments[i]);
                        }
                    }
                    append(segments[segments.length-1]);
                }
            } else {
                append(token.text());
            }
        }

        private StringBuilder stmt = new StringBuilder();
    }
    
    private final CharSequence text;
}
