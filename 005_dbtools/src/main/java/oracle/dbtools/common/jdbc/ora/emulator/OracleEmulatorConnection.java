/*
 * Wraps a JDBC Connection in a dynamic proxy that also exposes OracleConnection, so code written
 * against the Oracle driver can run on another driver. invoke handles the proxy-session calls and
 * close(int) itself, and it rewrites the SQL given to prepareCall or prepareStatement. Any other
 * call is forwarded to the wrapped connection when that connection's class has a matching public
 * method. A container-switch statement is answered with a ContainerSwitchStatement that shares the
 * AtomicReference of ConnectionState and the connection function, so the current container and
 * connection are always read through state.get(). Instances are built only through connection().
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import oracle.dbtools.common.regex.Substitution;
import oracle.dbtools.common.regex.Substitutions;
import oracle.dbtools.common.util.Reflections;
import oracle.jdbc.OracleConnection;

/**
 * Oracle "emulating" JDBC connection.
 */
class OracleEmulatorConnection implements InvocationHandler {

    /**
     * Creates a new connection, wrapping an {@link java.sql.Connection}
     * 
     * @param connections connection provider
     * @param containerName current container name
     * @param conn wrapped connection
     */
    private OracleEmulatorConnection(final Function<String, Connection> connections, final String containerName, final Connection conn) {
        super();

        this.connections = connections;

        this.state = new AtomicReference<>(new ConnectionState(containerName, conn));
    }

    /**
     * Dispatch order matters here. The three OracleConnection calls are handled before any SQL
     * rewriting and never reach the wrapped connection. For the prepare calls, the SQL in args is
     * replaced before the reflective call, so the wrapped driver sees only the translated text.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {

        try {
            if (OPEN_PROXY_SESSION.equals(method)) {
                return this.handleOpenProxySession(proxy, args);
            } else if (IS_PROXY_SESSION.equals(method)) {
                return this.handleIsProxySession(proxy, args);
            } else if (CLOSE.equals(method)) {
                return this.handleClose(proxy, args);
            }

            String switchToContainer = null;

            // Only the single-String overloads match, because Method.equals also compares
            // parameter types; other prepare overloads are forwarded with their SQL untranslated.
            if (PREPARE_CALL.equals(method) || PREPARE_STATEMENT.equals(method)) {
                String original = new String((String) args[0]);

                // An alter-session container statement is never sent to the driver; its target
                // name is kept and answered below with a ContainerSwitchStatement.
                if (this.isAlterContainer(original)) {
                    switchToContainer = this.containerName(original);
                } else if (this.isQueryConName(original)) {
                    OracleEmulatorContainer.Kind containerKind = state.get().kind;

                    if (OracleEmulatorContainer.Kind.NON_CONTAINER == containerKind) {
                        throw OracleEmulatorException.invalidUserEnvParameter();
                    }

                    int containerId = containerKind.containerId();

                    // Answer the container query from the current connection state
                    String containerName = state.get().container;

                    // The container query becomes a literal select of the id and name plus
                    // current_user, then passes through translate so dual is rewritten too. For
                    // container PDB1 it reads select 'n', 'PDB1', current_user from dual before
                    // translation, where n is the kind's container id.
                    String translated = translate("select " + quote(Integer.toString(containerId)) + ", " + quote(containerName) + ", current_user from dual");

                    args[0] = translated;
                } else if (this.isQuerySessionUser(original)) {
                    args[0] = this.translate("select current_user from dual");
                } else {
                    String translated = this.translate(original);

                    args[0] = translated;
                }
            }

            // If the wrapped class lacks the method, void calls become no-ops returning null and
            // calls with a result throw UnsupportedOperationException; this covers Oracle-only
            // methods that a foreign driver does not have.
            if (this.hasMethod(state.get().conn, method)) {
                if (null == switchToContainer) {
                    Object result = method.invoke(state.get().conn, args);

                    return result;
                } else {
                    return new ContainerSwitchStatement(switchToContainer, this.state, this.connections);
                }
            } else if (!void.class.equals(method.getReturnType())) {
                throw new UnsupportedOperationException(method.toString());
            } else {
                return null; //NOP
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();

            if (cause instanceof SQLException) {
                throw cause;
            }

            throw e;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Takes the text after the last equals sign, trims it, upper-cases it and strips one
     * surrounding double quote, so alter session set container = "pdb1" yields PDB1.
     */
    private String containerName(final String alterSessionStmt) {
        int equals = alterSessionStmt.lastIndexOf('=');

        return alterSessionStmt.substring(equals + 1).trim().toUpperCase().replaceAll("^\"|\"$", "");
    }

    private Object handleClose(final Object proxy, final Object[] args) {
        final int flag = (Integer) args[0];
        if (1 == flag) {
            this.proxyUser = null;
        }

        return null;
    }

    private Object handleIsProxySession(final Object proxy, final Object[] args) {
        return this.proxyUser != null;
    }

    /**
     * The int proxy type in args[0] is ignored. When PROXY_USER_NAME is present, the schema is set
     * to the upper-cased name and the name is recorded so isProxySession reports true. When it is
     * absent, nothing changes.
     */
    private Object handleOpenProxySession(final Object proxy, final Object[] args) throws SQLException {
        final Properties props = (Properties) args[1];
        final String user = props.getProperty("PROXY_USER_NAME");

        if (null != user) {
            try (PreparedStatement ps = state.get().conn.prepareCall("set schema ?")) {
                ps.setString(1, user.toUpperCase());
                ps.executeUpdate();
            }

            this.proxyUser = user.toUpperCase();
        }

        return null;
    }

    private boolean hasMethod(final Connection conn, final Method method) {
        final Class< ? > type = conn.getClass();

        try {
            type.getMethod(method.getName(), method.getParameterTypes()); // NOSONAR
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isAlterContainer(final String original) {
        return original.toLowerCase().startsWith("alter session set container =");
    }

    /**
     * Matches, ignoring case, the exact container test query that ConnectionDescriptor.descriptor
     * issues; any change to spacing or aliases on either side breaks the match.
     */
    private boolean isQueryConName(final String text) {
        return "select sys_context('userenv', 'con_id') con_id ,sys_context('userenv', 'con_name') con_name, sys_context('userenv', 'session_user') user_name from dual"
                .equalsIgnoreCase(text);
    }

    private boolean isQuerySessionUser(final String original) {
        return "select sys_context('userenv', 'session_user') user_name from dual".equalsIgnoreCase(original);
    }

    private String translate(final String sql) {
        return SUBSTITUTIONS.apply(sql);
    }

    static Connection connection(final Function<String, Connection> connections, final String containerName, final Connection conn) {
        return (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class< ? >[] {Connection.class, OracleConnection.class}, //
                new OracleEmulatorConnection(connections, containerName, conn));
    }

    /**
     * A non-null value is wrapped in single quotes as it stands; null becomes a VARCHAR(255) null
     * cast so the column still has a type.
     */
    private static final String quote(final String value) {
        if (null == value) {
            return "cast(null as VARCHAR(255))";
        }

        return '\'' + value + '\'';
    }

    private final Function<String, Connection> connections;
    private String proxyUser = null;

    private final AtomicReference<ConnectionState> state;

    private static final Method CLOSE = Reflections.method(OracleConnection.class, "close", new Class[] {int.class});

    private static final Method IS_PROXY_SESSION = Reflections.method(OracleConnection.class, "isProxySession", new Class[] { });

    private static final Method OPEN_PROXY_SESSION = Reflections.method(OracleConnection.class, "openProxySession", new Class[] {int.class, Properties.class});

    private static final Method PREPARE_CALL = Reflections.method(Connection.class, "prepareCall", new Class[] {String.class});

    private static final Method PREPARE_STATEMENT = Reflections.method(Connection.class, "prepareStatement", new Class[] {String.class});

    /**
     * Regex rewrites for the prepared SQL: the current-user context call becomes CURRENT SCHEMA,
     * select * from dual gets an explicit DUMMY column, varchar2 becomes varchar, and dual becomes
     * sysibm.sysdummy1.
     */
    private static final Substitutions SUBSTITUTIONS = new Substitutions(new Substitution("sys_context\\('USERENV','CURRENT_USER'\\)", "CURRENT SCHEMA"), //
            new Substitution("select \\* from dual", "select 'X' \"DUMMY\" from dual"), new Substitution("varchar2", "varchar") //
            , new Substitution("dual", "sysibm.sysdummy1"));

    static final class ConnectionState {

        ConnectionState(final String container, final Connection conn) {

            this.kind = OracleEmulatorContainer.Kind.kind(container);

            this.container = container;
            this.conn = conn;
        }

        final Connection conn;
        final String container;
        transient final OracleEmulatorContainer.Kind kind;
    }
}
