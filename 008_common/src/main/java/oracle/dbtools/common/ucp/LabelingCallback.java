/*
 * Acts as the UCP labeling callback, adapting pooled connections to the container and schema a
 * request asks for. configure first rejects blacklisted schemas, then checks the connection is
 * open and not proxied. It then switches container, opens a proxy session for the schema and turns
 * off auto-commit, in that order. The container and proxy steps run through a retry strategy that
 * retries only on error code 18. A step failure closes the connection and throws
 * ConnectionLabelingException; unexpected runtime errors are logged, the connection is evicted and
 * false is returned.
 */
package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.ValidConnection;

/**
 * {@link ConnectionLabelingCallback} implementation that applies container and schema labels.
 */
class LabelingCallback implements ConnectionLabelingCallback {
  private static final int MAX_SESSIONS_EXCEEDED = 18;

  LabelingCallback(final Log log, final Connections connections, final RetryStrategy retries,
          final Set<String> blackList) {
    this.log = log;
    this.connections = connections;
    // Rebuilds the given strategy so that only errors chosen by RetryOnMaxSessions are retried.
    this.retries = retries.modify().retryableExceptions(RETRYABLE_EXCEPTIONS).build();
    this.blackList = blackList;
  }

  @Override
  public boolean configure(final Properties requestedLabels, final Object connection) {
    final Connection conn = (Connection)connection;
    try {
      final String schema = requestedLabels.getProperty(Connections.SCHEMA_LABEL);
      // Blacklist entries must be upper case: the schema is upper-cased before lookup, so "hr" is
      // checked as "HR". A request with no schema label always passes.
      if (!isAllowed(schema)) {
        final String url = connections.url(conn);
        connections.close(conn);
        throw new ConnectionLabelingException(ConnectionLabelingException.Phase.BLACKLIST, url,
                requestedLabels, new ForbiddenSchemaException(schema));
      }
      // The steps run in sequence and each throws on failure, so a failed container switch skips
      // the proxy and auto-commit steps.
      if (validateConnection(conn)) {
        setContainer(conn, requestedLabels);
        proxyToSchema(conn, requestedLabels);
        disableAutoCommit(conn, requestedLabels);
        return true;
      }
      // Closed or proxied connections are discarded, and false reports that this connection could
      // not be configured.
      connections.evict(conn);
      return false;
    }
    catch (final ConnectionLabelingException e) {
      // close the connection on any labeling failure
      connections.close(conn);
      throw e;
    }
    catch (final RuntimeException e) {
      log.warning(e);
      connections.evict(conn);
      return false;
    }
  }

  @Override
  public int cost(final Properties requestedLabels, final Properties currentLabels) {
    // 0 marks an exact label match. Any difference costs 10, whether one label or both differ, so
    // all mismatches rank equally.
    if (currentLabels.equals(requestedLabels)) {
      return 0;
    }
    return 10;
  }

  /**
   * Always throws; the return type lets callers write throw handle(...) so each path visibly ends.
   * Recoverable SQL errors also mark the connection invalid.
   */
  ConnectionLabelingException handle(final ConnectionLabelingException.Phase phase, final Connection conn,
          final Properties labels, final Throwable cause) {
    final String url = connections.url(conn);
    if (cause instanceof SQLRecoverableException) {
      markInvalid(conn);
    }
    throw new ConnectionLabelingException(phase, url, labels, cause);
  }

  private void disableAutoCommit(final Connection conn, final Properties labels) {
    try {
      conn.setAutoCommit(false);
    }
    catch (final SQLException e) {
      throw handle(ConnectionLabelingException.Phase.DISABLE_AUTO_COMMIT, conn, labels, e);
    }
  }

  private boolean isAllowed(final String schema) {
    return schema == null ? true : !blackList.contains(schema.toUpperCase());
  }

  private void markInvalid(final Connection conn) {
    Objects.requireNonNull(conn);
    try {
      if (conn instanceof ValidConnection) {
        ((ValidConnection)conn).setInvalid();
      }
    }
    catch (final SQLException e) {
      log.fine(e);
    }
  }

  private void proxyToSchema(final Connection conn, final Properties labels) {
    final String schema = labels.getProperty(Connections.SCHEMA_LABEL);
    if (schema != null) {
      if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
        try {
          retries.execute(new ProxySchemaTask(schema, conn));
        }
        catch (final Exception e) {
          // Any failure here marks the connection invalid before wrapping, whatever the cause.
          connections.markInvalid(conn);
          throw handle(ConnectionLabelingException.Phase.PROXY_TO_SCHEMA, conn, labels, e);
        }
      }
    }
  }

  private void setContainer(final Connection conn, final Properties labels) {
    // A missing container label yields null, which Connections.setContainer ignores, leaving the
    // session's container as is.
    final String container = labels.getProperty(Connections.CONTAINER_LABEL);
    try {
      retries.execute(new SetContainerTask(container, conn));
    }
    catch (final Exception e) {
      throw handle(ConnectionLabelingException.Phase.SET_CONTAINER, conn, labels, e);
    }
  }

  private boolean validateConnection(final Connection conn) {
    try {
      Objects.requireNonNull(conn);
      // Don't label, use, or cache proxied connections.
      return !conn.isClosed() && !connections.isProxied(conn);
    }
    catch (final SQLException e) {
      return false;
    }
  }

  private static final RetryOnMaxSessions RETRYABLE_EXCEPTIONS = new RetryOnMaxSessions();

  private static final class RetryOnMaxSessions implements Selector<Throwable> {

    @Override
    public Boolean apply(final Throwable e) {
      if (e instanceof SQLException) {
        // Only error code 18 is retried; other SQLExceptions and every non-SQL throwable return
        // false.
        final int errorCode = SQLExceptions.getErrorCode((SQLException)e);
        if (MAX_SESSIONS_EXCEEDED == errorCode) {
          return Boolean.TRUE;
        }
      }
      return Boolean.FALSE;
    }
  }

  private final Set<String> blackList;
  private final Connections connections;
  private final Log log;

  private final RetryStrategy retries;

  private final class ProxySchemaTask implements Callable<Void> {
    private ProxySchemaTask(final String schema, final Connection conn) {
      this.schema = schema;
      this.conn = conn;
    }

    @Override
    public Void call() throws Exception {
      final Properties props = new Properties();
      props.setProperty(OracleConnection.PROXY_USER_NAME, schema);
      // The schema label is applied only after the proxy session opens, so a failed open leaves no
      // schema label on the connection.
      JDBCTypes.downcast(conn, OracleConnection.class).openProxySession(OracleConnection.PROXYTYPE_USER_NAME, props);
      ((LabelableConnection)conn).applyConnectionLabel(Connections.SCHEMA_LABEL, schema);
      return null;
    }

    private final Connection conn;
    private final String schema;
  }

  private final class SetContainerTask implements Callable<Void> {
    private SetContainerTask(final String container, final Connection conn) {
      this.container = container;
      this.conn = conn;
    }

    @Override
    public Void call() throws Exception {
      // Delegates so that the container label is updated in the same way as in Connections.close.
      connections.setContainer(conn, container);
      return null;
    }

    private final Connection conn;
    private final String container;
  }
}
