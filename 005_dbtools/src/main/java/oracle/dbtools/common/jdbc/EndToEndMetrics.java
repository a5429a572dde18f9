package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;

/**
 * The end-to-end tracing values of a request, set on the connection that does its work so the
 * database can tell which request a session serves: the execution context id, the client user,
 * the module and the action.
 */
final class EndToEndMetrics implements Serializable
{
    /**
     * Builds the metrics.
     */
    static final class Builder
    {
        /**
         * Private, so instances come only from builder().
         */
        private Builder()
        {
        }

        /**
         * Each setter replaces the earlier value, so the last call wins.
         */
        Builder action(final String action)
        {
            this.action = action;
            return this;
        }

        EndToEndMetrics build()
        {
            return new EndToEndMetrics(ecid, user, module, action);
        }

        Builder ecid(final String ecid)
        {
            this.ecid = ecid;
            return this;
        }

        Builder module(final String module)
        {
            this.module = module;
            return this;
        }

        Builder user(final String user)
        {
            this.user = user;
            return this;
        }

        private String action;
        private String ecid;
        private String module;
        private String user;
    }

    /**
     * Any value may be null; a builder with nothing set gives metrics that set nothing.
     */
    private EndToEndMetrics(final String ecid, final String user, final String module, final String action)
    {
        this.ecid = ecid;
        this.user = user;
        this.module = module;
        this.action = action;
    }

    static Builder builder()
    {
        return new Builder();
    }

    String action()
    {
        return action;
    }

    String ecid()
    {
        return ecid;
    }

    String module()
    {
        return module;
    }

    /**
     * Sets the values that are present on the connection, as the client information properties
     * {@code OCSID.ECID}, {@code OCSID.CLIENTID}, {@code OCSID.MODULE} and {@code OCSID.ACTION}.
     * A driver that does not know those properties ignores them.
     *
     * @param conn the connection
     * @throws SQLException if the connection is closed
     */
    void set(final Connection conn) throws SQLException
    {
        // The four properties are set in this order under one catch. If the driver rejects one,
        // the ones after it are not set.
        try
        {
            set(conn, "OCSID.ECID", ecid);
            set(conn, "OCSID.CLIENTID", user);
            set(conn, "OCSID.MODULE", module);
            set(conn, "OCSID.ACTION", action);
        }
        catch (final SQLClientInfoException e)
        {
            // The driver does not keep these properties; the values are only for tracing.
        }
    }

    @Override
    public String toString()
    {
        // For logging; absent values print as null.
        return "EndToEndMetrics [ecid=" + ecid + ", user=" + user + ", module=" + module + ", action=" + action + "]";
    }

    String user()
    {
        return user;
    }

    private static void set(final Connection conn, final String name, final String value)
            throws SQLClientInfoException
    {
        // A null value is skipped rather than cleared, so the connection keeps any value it
        // already held for that property.
        if (value != null)
        {
            conn.setClientInfo(name, value);
        }
    }

    private final String action;
    private final String ecid;
    private final String module;
    private final String user;
    private static final long serialVersionUID = 1L;
}
