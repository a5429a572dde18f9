/*
 * Resets pooled Oracle connections for reuse and tracks their container and schema through UCP
 * connection labels. close clears client info, ends any proxy session and moves back to CDB$ROOT
 * when a non-root container is labelled, then closes the connection. A step that leaves the
 * session in an unknown state marks the connection invalid instead. setContainer and the proxy
 * handling keep the labels in step with the session, which the LabelingCallback created by
 * callback compares when matching requests. getInstance returns a shared instance logging to the
 * global log.
 */
package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.ValidConnection;

/**
 * UCP connection utilities.
 */
@Provides
public class Connections {

  /**
   * Create connection utilities.
   */
  @Inject
  public Connections(final Log log) {
    this.log = log;
  }

  public ConnectionLabelingCallback callback(final RetryStrategy retries, final Set<String> schemaBlacklist) {
    return new LabelingCallback(log, this, retries, schemaBlacklist);
  }

  public void close(final Connection conn) {
    Objects.requireNonNull(conn);
    try {
      if (!isClosed(conn)) {
        purgeClientInfo(conn);
        // When the proxy session cannot be closed, the connection is already marked invalid, so
        // the container switch is skipped.
        boolean switchToCDBRoot = true;
        if (isProxied(conn)) {
          if (!closeProxySession(conn)) {
            switchToCDBRoot = false;
            markInvalid(conn);
          }
        }
        if (switchToCDBRoot) {
          final String container = container(conn);
          // container returns null for a missing label or a root label, so only connections left
          // in another container are switched back.
          if (container != null) {
            try {
              setContainer(conn, CDB_ROOT);
            }
            catch (final SQLException e) {
              // The connection is still closed below; being invalid, it is not handed out again.
              markInvalid(conn);
            }
          }
        }
        try {
          conn.close();
        }
        catch (final SQLException e) {
          log.fine(e);
        }
      }
    }
    catch (final RuntimeException e) {
      // Unexpected runtime failures evict the connection: it is marked invalid and closed.
      log.fine(e);
      evict(conn);
    }
  }

  public boolean isProxied(final Connection conn) {
    if (conn != null) {
      if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
        return JDBCTypes.downcast(conn, OracleConnection.class).isProxySession();
      }
    }
    return false;
  }

  public Properties label(final String container, final String schema) {
    // Null arguments are left out, so label("PDB1", null) holds only the container key.
    final Properties label = new SortedProperties();
    if (container != null) {
      label.put(CONTAINER_LABEL, container);
    }
    if (schema != null) {
      label.put(SCHEMA_LABEL, schema);
    }
    return label;
  }

  public void purgeClientInfo(final Connection conn) {
    try {
      // Each OCSID key is cleared to null. If one call fails, the failure is logged at fine and
      // the keys after it stay set.
      conn.setClientInfo(CLIENT_ID, null);
      conn.setClientInfo(ACTION, null);
      conn.setClientInfo(MODULE, null);
      conn.setClientInfo(ECID, null);
    }
    catch (final SQLException e) {
      log.fine(e);
    }
  }

  void evict(final Connection conn) {
    try {
      // Marking invalid before close means the pool discards the connection rather than reusing
      // it.
      markInvalid(conn);
      conn.close();
    }
    catch (final SQLException e) {
      log.fine(e);
    }
  }

  void markInvalid(final Connection conn) {
    Objects.requireNonNull(conn);
    if (conn instanceof ValidConnection) {
      try {
        ((ValidConnection)conn).setInvalid();
      }
      catch (final SQLException e) {
        log.fine(e);
      }
    }
  }

  void setContainer(final Connection conn, final String container) throws SQLException {
    if (container != null) {
      if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
        PreparedStatement stmt = null;
        try {
          // embedded double quotes are doubled so the name cannot break out of the quoted identifier
          final String text = MessageFormat.format(SET_CONTAINER, container.replace("\"", "\"\""));
          stmt = conn.prepareStatement(text);
          stmt.execute();
          // Returning to root removes the container label, which matches container() treating root
          // as no container.
          if (CDB_ROOT.equalsIgnoreCase(container)) {
            ((LabelableConnection)conn).removeConnectionLabel(CONTAINER_LABEL);
          }
          else {
            ((LabelableConnection)conn).applyConnectionLabel(CONTAINER_LABEL, container);
          }
        }
        finally {
          Closeables.close(stmt);
        }
      }
    }
  }

  String url(final Connection conn) {
    // The URL is used for error messages; "unknown" covers a null connection or failed metadata
    // lookup.
    String url = "unknown";
    if (conn != null) {
      try {
        url = conn.getMetaData().getURL();
      }
      catch (final SQLException e) {
        url = "unknown";
      }
    }
    return url;
  }

  /**
   * Returns false for a non-Oracle connection or a failed close, which makes close mark the
   * connection invalid. On success the schema label is removed because the session is no longer
   * proxied to that schema.
   */
  private boolean closeProxySession(final Connection conn) {
    try {
      if (!JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
        return false;
      }
      JDBCTypes.downcast(conn, OracleConnection.class).close(OracleConnection.PROXY_SESSION);
      if (conn instanceof LabelableConnection) {
        ((LabelableConnection)conn).removeConnectionLabel(SCHEMA_LABEL);
      }
      return true;
    }
    catch (final SQLException e) {
      log.fine(e);
      return false;
    }
  }

  private String container(final Connection conn) {
    if (!isClosed(conn)) {
      if (conn instanceof LabelableConnection) {
        try {
          final Properties labels = ((LabelableConnection)conn).getConnectionLabels();
          if (labels == null) {
            return null;
          }

          final String container = labels.getProperty(CONTAINER_LABEL);
          // equalsIgnoreCase(null) is false, so a missing label also returns null here.
          if (!CDB_ROOT.equalsIgnoreCase(container)) {
            return container;
          }
          return null;
        }
        catch (final SQLException e) {
          log.fine(e);
          return null;
        }
      }
    }
    return null;
  }

  private boolean isClosed(final Connection conn) {
    try {
      return conn.isClosed();
    }
    catch (final SQLException e) {
      log.fine(e);
      // A failing isClosed is treated as open, so close still attempts its reset steps.
      return false;
    }
  }

  public static Connections getInstance() {
    return INSTANCE;
  }

  private static final Connections INSTANCE = new Connections(GlobalLog.getInstance());

  static final String CONTAINER_LABEL = "oracle.dbtools.jdbc.label.container";
  static final String SCHEMA_LABEL = "oracle.dbtools.jdbc.label.schema";

  private static final String ACTION = "OCSID.ACTION";
  private static final String CDB_ROOT = "CDB$ROOT";
  private static final String CLIENT_ID = "OCSID.CLIENTID";
  private static final String ECID = "OCSID.ECID";
  
  private static final String MODULE = "OCSID.MODULE";
  private static final String SET_CONTAINER = "alter session set container = \"{0}\"";
  private static final Properties UNSET_CLIENT_INFO = new Properties();

  private final Log log;
}
