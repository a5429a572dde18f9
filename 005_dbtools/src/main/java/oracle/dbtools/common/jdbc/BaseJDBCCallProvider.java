/*
 * Turns Statement objects into prepared JDBC calls and queries that run inside a transaction.
 * transaction() gets a connection for the caller's principal and seeds the new transaction with a
 * statement timeout and a row limit read from that principal's configuration; call() and query()
 * then prepare the encoded SQL through that transaction and apply those limits to each statement.
 * Principals are resolved the same way in connection() and confValue(): a JDBCPrincipal as given,
 * else one held inside a CompoundPrincipal, else the default pool principal. Subclasses adjust
 * behaviour through translate() and cacheLobs().
 */
package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class BaseJDBCCallProvider implements JDBCCallProvider {
  @Override
  public JDBCCall call(Transaction transaction, Statement stmt) throws SQLException {
    // Throws IllegalArgumentException for a null transaction; the transaction must be a
    // JDBCTransactionImpl, since every path here casts to it.
    PreparedStatement cStmt = prepareStatement(transaction, stmt);
    // a call may change data, so mark the transaction as modified
    ((JDBCTransactionImpl) transaction).modified();
    // Timeout and row limit come from the transaction's own statementTimeout() and maxRows(),
    // which transaction() seeded from the principal's configuration.
    configureStatement(transaction, cStmt);
    return new JDBCCallImpl(cStmt, stmt);
  }
  @Override
  @Deprecated
  public JDBCCall insert(Transaction transaction, Statement stmt, String... generatedColumns) throws SQLException {
    // Rebuilds the statement with the generated column names so that prepareStatement() passes
    // them on to prepareCall().
    stmt = addGeneratedColumns(stmt, generatedColumns);
    return call(transaction, stmt);
  }
  @Override
  public JDBCQuery query(Transaction txn, Statement stmt, boolean closeConnection) throws SQLException {
    PreparedStatement pStmt = prepareStatement(txn, stmt);
    configureStatement(txn, pStmt);
    // Unlike call(), a query does not mark the transaction as modified; closeConnection and
    // cacheLobs() are handed to JDBCQueryImpl.
    return query(txn, pStmt, stmt, closeConnection);
  }
  @Override
  public JDBCTransaction transaction(Principal principal) throws SQLException {
    Connection connection = connection(principal);
    if (connection == null) {
      throw new IllegalStateException();
    }
    // The timeout defaults to 900 and the row limit to 10000 when the principal has no
    // configuration or no value for them.
    return new JDBCTransactionImpl(connection, statementTimeout(principal), maxRows(principal),
        JDBCMetricsPrincipal.principal(principal));
  }

  protected void activated(ExecutionTimers timers) {
    Objects.requireNonNull(timers);
    this.timers = timers;
  }
  
  protected boolean cacheLobs() {
    return false;
  }
  protected Connection connection(Principal p) throws SQLException {
    String proxyUser = null;
    JDBCPrincipal jdbcPrincipal = null;

    if (p instanceof JDBCPrincipal) {
      jdbcPrincipal = (JDBCPrincipal) p;
    } else if (p instanceof CompoundPrincipal) {
      CompoundPrincipal compound = (CompoundPrincipal) p;
      jdbcPrincipal = compound.principal(JDBCPrincipal.class);
      // The proxy user is taken only from a CompoundPrincipal; for a plain JDBCPrincipal it stays
      // null.
      proxyUser = JDBCProxyPrincipal.jdbcProxyUser(compound);
    }

    if (jdbcPrincipal == null) {
      jdbcPrincipal = defaultPoolPrincipal();
    }
    
    TimingPoint timingPoint =
        new TimingPoint(TimingPoint.FINE_TIMING, "legacy db call: " + jdbcPrincipal.getName());

    // re-init if a proxy user
    if (null != proxyUser) {
      timingPoint = timingPoint.modify().name("legacy db call: "+proxyUser).build();
    }
   
    Connection conn = jdbcPrincipal.connection(proxyUser);
    
    if (conn == null)
      return null;
    return conn;
  }
  /**
   * Hook for subclasses to rewrite the encoded SQL before it is prepared; the default returns it
   * unchanged.
   */
  protected String translate(String sql) {
    return sql;
  }
  private Statement addGeneratedColumns(Statement stmt, String[] generatedColumns) {
    return stmt.modify().generatedColumns(generatedColumns).build();
  }
  private void configureStatement(Transaction txn, PreparedStatement stmt) throws SQLException {
    int statementTimeout = statementTimeout(txn);
    // A negative timeout leaves the driver default in place; zero is passed through, which JDBC
    // treats as no limit.
    if (statementTimeout >= 0) {
      stmt.setQueryTimeout(statementTimeout);
    }
    int maxRows = maxRows(txn);
    // Only positive limits are applied; zero or a negative value leaves the statement's own
    // setting.
    if (maxRows > 0) {
      stmt.setMaxRows(maxRows);
    }
  }
  private int confValue(Principal p, String property, int defaultValue) {
    int value = defaultValue;
    JDBCPrincipal jdbcPrincipal = null;
    
    if (p instanceof JDBCPrincipal) {
      jdbcPrincipal = (JDBCPrincipal) p;
    } else if (p instanceof CompoundPrincipal) {
      CompoundPrincipal compound = (CompoundPrincipal) p;
      jdbcPrincipal = compound.principal(JDBCPrincipal.class);
    }
    if (jdbcPrincipal == null) {
      jdbcPrincipal = defaultPoolPrincipal();
    }
    // Checked again because defaultPoolPrincipal() may itself return null, and then the default
    // value is returned.
    if (jdbcPrincipal != null) {
      Configuration conf = null;
      try {
        if ((conf = jdbcPrincipal.conf()) != null) {
          // The default is passed as text and parsed back, so a missing key yields defaultValue; a
          // non-numeric setting throws NumberFormatException, which is not caught here.
          value = Integer.parseInt(conf.get(property, Integer.toString(defaultValue)));
        }
      } catch (IllegalStateException ise) {
        // just fall through
        LOG.fine(ise);
      }
    }
    return value;
  }
  private int maxRows(Principal p) {
    return confValue(p, "jdbc.maxRows", 10000);
  }
  private int maxRows(Transaction txn) {
    return ((JDBCTransactionImpl) txn).maxRows();
  }
  private PreparedStatement prepareStatement(Transaction tx, Statement stmt) throws SQLException {
    if (tx == null) {
      throw new IllegalArgumentException("A transaction scope must be provided");
    }
    String sql = translate(StatementBuilder.encode(stmt));
    // The names are copied into an array sized up front because prepareCall() takes an array; no
    // generated columns gives a zero-length array.
    String[] generatedColumns = new String[Iterables.size(stmt.generatedColumns())];
    int i = 0;
    for (String s : stmt.generatedColumns()) {
      generatedColumns[i] = s;
      i++;
    }
    PreparedStatement cStmt = ((JDBCTransactionImpl) tx).prepareCall(sql, generatedColumns);
    return cStmt;
  }
  private JDBCQueryImpl query(Transaction txn, PreparedStatement pStmt, Statement stmt, boolean closeConnection) {
    return new JDBCQueryImpl((JDBCTransactionImpl) txn, pStmt, stmt, cacheLobs(), closeConnection);
  }
  private int statementTimeout(Principal p) {
    return confValue(p, "jdbc.statementTimeout", 900);
  }
  private int statementTimeout(Transaction txn) {
    return ((JDBCTransactionImpl) txn).statementTimeout();
  }
  
  /* (non-Javadoc)
   * @see oracle.dbtools.common.jdbc.JDBCCallProvider#defaultPoolPrincipal()
   */
  @Override
  public JDBCPrincipal defaultPoolPrincipal() {
    // Fallback principal for the data source identified as "apex".
    return principal(DEFAULT_POOL_ID);
  }

  static final Log LOG = Log.get(BaseJDBCCallProvider.class);
  private static final DataSourceIdentifier DEFAULT_POOL_ID = DataSourceIdentifier.builder("apex").build();
  private ExecutionTimers timers;
}
