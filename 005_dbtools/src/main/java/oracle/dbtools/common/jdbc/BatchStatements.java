/*
 * Splits a SQL script into separate statement strings and can execute them one by one in a single
 * transaction. LiteralTextFilter tokenizes the text, and process() receives each token in turn,
 * splitting only TEXT tokens on separators while partial text builds up in a shared StringBuilder.
 * A statement is emitted once a separator or the end of input (finished()) completes it.
 */
package oracle.dbtools.common.jdbc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.stmt.LiteralTextFilter;
import oracle.dbtools.common.stmt.LiteralTextFilter.TextToken;
import oracle.dbtools.common.stmt.LiteralTextFilter.TokenType;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.common.util.StreamCopy;

public class BatchStatements extends M2NIterator<TextToken, String> {
  /**
   * Extracts statements from a script resource.
   * 
   * @param base base class used to resolve the resource path
   * @param resource path of script resource
   * @return the statements extracted from the resource
   */
  public static Iterable<String> statements(Class<?> base, String resource) {
    // A missing resource is reported as a wrapped FileNotFoundException; the stream is closed in
    // finally whether or not reading succeeds.
    InputStream in = null;
    try {
      in = base.getResourceAsStream(resource);
      if (in == null) {
        throw JDBCException.wrap(new FileNotFoundException(resource));
      }
      String text = StreamCopy.string(in);
      return statements(text);
    } catch (IOException ioe) {
      throw JDBCException.wrap(ioe);
    } finally {
      Closeables.close(in);
    }
  }
  /**
   * Extracts statements from a script.
   * 
   * @param text statement script
   * @return the statements parsed from the script
   */
  public static Iterable<String> statements(final String text) {
    // Nothing is parsed until iteration starts, and every iterator() call parses the whole script
    // again.
    return new Iterable<String>() {
      @Override
      public Iterator<String> iterator() {
        return new BatchStatements(text);
      }
      @Override
      public String toString() {
        return text;
      }
    };
  }
  public static void call(JDBCCallProvider jdbc, Transaction txn, Iterable<String> statements) {
    // Statements run in order in the same transaction; the first failure ends the loop with a
    // JDBCException.
    for (String stmt : statements) {
      call(jdbc, txn, stmt);
    }
  }
  private static void call(JDBCCallProvider jdbc, Transaction txn, String stmt) {
    JDBCCall call = null;
    try {
      call = jdbc.call(txn, StatementBuilder.call().append(stmt).build());
      call.execute();
    } catch (SQLException e) {
      throw JDBCException.wrap(e);
    } finally {
      Closeables.close(call);
    }
  }
  /**
   * Adds any remaining statement text once all tokens have been processed.
   */
  protected void finished() {
    // Flushes the text after the last separator, so a script with no trailing ';' still yields its
    // final statement.
    if (stmt.length() > 0) {
      add(stmt);
    }
  }
  private BatchStatements(CharSequence text) {
    super(new LiteralTextFilter(text));
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected void process(TextToken token) {
    // Only TEXT tokens are split; any other token is appended whole, so a separator inside it
    // never ends a statement.
    if (TokenType.TEXT == token.type()) {
      String text = token.text().toString();
      // Alternatives are tried left to right, so "; /" is consumed as one separator rather than
      // leaving "/" as a statement. A limit of -1 keeps trailing empty segments: "a; b;" gives
      // ["a", " b", ""], so "a" completes the pending statement, "b" is added on its own, and ""
      // starts the next one.
      String[] segments = text.split("(;\\s*/\\s*|;|\\n/\\n)", -1);
      if (segments.length == 1) {
        append(segments[0]);
      } else {
        append(segments[0]); // no new line before
        add(stmt);
        stmt = new StringBuilder();
        // Middle segments are whole statements on their own; blank ones are dropped by add().
        if (segments.length > 2) {
          for (int i = 1; i < segments.length - 1; i++) {
            add(segments[i]);
          }
        }
        append(segments[segments.length - 1]); // no new line after
      }
    } else {
      append(token.text());
    }
  }
  protected void append(CharSequence text) {
    stmt.append(text);
  }
  protected void add(CharSequence text) {
    String s = text.toString().trim();
    if (s.length() > 0) {
      // Removes a slash line that the split did not match, for example "select 1 from dual\n/" at
      // the very end of the script.
      if (s.endsWith("\n/")) {
        s = s.substring(0, s.length() - 2);
      }
      super.add(s);
    }
  }
  /**
   * Text of the statement being assembled across tokens; replaced after each separator.
   */
  private StringBuilder stmt = new StringBuilder();
}
