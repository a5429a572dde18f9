/*
 * Describes an established connection by asking the database for its container id, container name
 * and session user. From these it derives what the connection may do: container switching, schema
 * proxying, schema resolution and metadata lookup. descriptor builds one from a live connection
 * and falls back step by step when its queries fail; schema derives a copy for another container
 * or schema. Instances are immutable and compare by connection type, Oracle type, container and
 * schema.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Connection descriptor describing a connection established to an Oracle database in session context.
 * <p>
 * By making verifying call to the database this class can provide exact information about current user and other details.
 * <p>
 * For evaluating the current connection's description a connection is required by design.
 */
public class ConnectionDescriptor {

    /**
     * Oracle database connection type.
     */
    static public enum OracleConnectionType {
        /**
         * A container database (CDB) connection.
         */
        CDB,
        /**
         * Non-container database (legacy) connection.
         */
        NON_CONTAINER,
        /**
         * A non-oracle database connection.
         */
        NON_ORACLE,
        /**
         * A pluggable database connection.
         */
        PDB;

        /**
         * Find the default dba role.
         * 
         * @return the dba role name
         */
        public String defaultDBARole() {
            // NON_CONTAINER and NON_ORACLE both fall to the default and get DBA.
            switch (this) {
            case PDB:
                return DEFAULT_PDB_DBA_ROLE;
            case CDB:
                return DEFAULT_CDB_DBA_ROLE;
            default:
                return DEFAULT_NONCONTAINER_DBA_ROLE;
            }
        }

        /**
         * Verifies if container switch is supported.
         * 
         * @return true if it is, false otherwise
         */
        public boolean supportsContainerSwitch() {
            return CDB == this;
        }

        /**
         * Verifies if schema resolution is supported.
         * 
         * @return true if it is, false otherwise
         */
        public boolean supportsSchemaLookup() {
            return NON_CONTAINER == this || PDB == this;
        }

        /**
         * Find the type from container name.
         * 
         * @param containerName to match against
         * @return the type
         */
        static OracleConnectionType type(final String containerName) {
            // The root check runs first and ignores case: CDB$ROOT gives CDB, null gives
            // NON_CONTAINER, and any other name such as PDB1 gives PDB.
            if (isRootContainer(containerName)) {
                return CDB;
            } else if (null == containerName) {
                return NON_CONTAINER;
            }

            return PDB;
        }
    }

    public String defaultDBARole() {
        return this.oracleType.defaultDBARole();
    }

    /**
     * supportsMetadataLookup and containerSwitchDisabled are left out, so descriptors that differ
     * only in those flags are equal; container and schema compare case-sensitively, matching
     * hashCode.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;

        final ConnectionDescriptor other = (ConnectionDescriptor) obj;

        if (null == this.container) {
            if (null != other.container) {
                return false;
            }
        } else if (!this.container.equals(other.container)) {
            return false;
        }

        if (this.oracleType != other.oracleType) {
            return false;
        }

        if (null == this.schema) {
            if (null != other.schema) {
                return false;
            }
        } else if (!this.schema.equals(other.schema)) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + (null == this.container ? 0 : this.container.hashCode());
        result = prime * result + (null == this.oracleType ? 0 : this.oracleType.hashCode());
        result = prime * result + (null == this.schema ? 0 : this.schema.hashCode());
        result = prime * result + (null == this.type ? 0 : this.type.hashCode());

        return result;
    }

    /**
     * Type OTHER is never a CDB; every other connection type is a CDB exactly when oracleType is
     * CDB.
     */
    public boolean isCDB() {
        switch (this.type) {
        case OTHER:
            return false;
        default:
            return OracleConnectionType.CDB == this.oracleType;
        }
    }

    /**
     * The id overrides container and schema only where it gives non-null values, and the Oracle
     * type is recomputed from the resulting container. Metadata lookup and the switch flag are
     * copied, not recomputed. For example, a CDB$ROOT descriptor with id container PDB1 yields a
     * PDB descriptor, while a NON_CONTAINER one with a null container stays NON_CONTAINER.
     */
    public ConnectionDescriptor schema(final DataSourceIdentifier id) {
        final String container = null == id.container() ? this.container : id.container();
        final String schema = null == id.schema() ? this.schema : id.schema();

        final OracleConnectionType oracleType = OracleConnectionType.type(container);
        final boolean supportsMetadataLookup = this.supportsMetadataLookup;

        return new ConnectionDescriptor(this.type, oracleType, container, schema, supportsMetadataLookup,
                this.containerSwitchDisabled);
    }

    /**
     * Verifies if container switch is supported.
     * 
     * @return true if it is, false otherwise
     */
    public boolean supportsContainerSwitch() {
        // The configuration flag wins over everything. After it, OTHER never switches, EMULATOR
        // switches whenever the Oracle type is CDB, and other types also need the schema to be
        // exactly ORDS_PUBLIC_USER.
        if (this.containerSwitchDisabled) {
            return false;
        }

        switch (this.type) {
        case OTHER:
            return false;
        case EMULATOR:
            return this.oracleType.supportsContainerSwitch();
        default:
            return this.oracleType.supportsContainerSwitch() && ConnectionDescriptor.ORDS_PUBLIC_USER.equals(this.schema);
        }
    }

    public boolean supportsMetadataLookup() {
        return this.supportsMetadataLookup;
    }

    /**
     * EMULATOR always allows schema proxying; other types need their own support plus the exact,
     * case-sensitive ORDS_PUBLIC_USER schema.
     */
    public boolean supportsSchemaProxy() {
        return ConnectionType.EMULATOR == this.type
                || this.type.supportsSchemaProxy() && ConnectionDescriptor.ORDS_PUBLIC_USER.equals(this.schema);
    }

    /**
     * Verifies if schema resolution is supported.
     * 
     * @return true if it is, false otherwise
     */
    public boolean supportsSchemaResolution() {
        // Schema names here compare ignoring case. APEX_LISTENER resolves on any Oracle type,
        // ORDS_PUBLIC_USER resolves only on PDB or NON_CONTAINER, and any other schema, including
        // null, never resolves.
        if (ConnectionDescriptor.APEX_LISTENER.equalsIgnoreCase(this.schema)) {
            return OracleConnectionType.NON_ORACLE != this.oracleType;
        } else if (ConnectionDescriptor.ORDS_PUBLIC_USER.equalsIgnoreCase(this.schema)) {
            return OracleConnectionType.PDB == this.oracleType || OracleConnectionType.NON_CONTAINER == this.oracleType;
        }

        return false;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("ConnectionDescriptor [");

        if (null != this.container) {
            builder.append("container=");
            builder.append(this.container);
            builder.append(", ");
        }

        if (null != this.oracleType) {
            builder.append("oracleType=");
            builder.append(this.oracleType);
            builder.append(", ");
        }

        if (null != this.schema) {
            builder.append("schema=");
            builder.append(this.schema);
            builder.append(", ");
        }

        if (null != this.type) {
            builder.append("type=");
            builder.append(this.type);
        }

        builder.append("]");

        return builder.toString();
    }

    /**
     * The shorter constructors derive metadata lookup from the Oracle type and schema; this
     * four-argument one also leaves container switching enabled.
     */
    ConnectionDescriptor(final ConnectionType type, final OracleConnectionType oracleType, final String container,
            final String schema) {
        this(type, oracleType, container, schema, supportsMetadataLookup(oracleType, schema), false);
    }

    ConnectionDescriptor(final ConnectionType type, final OracleConnectionType oracleType, final String container,
            final String schema, final boolean containerSwitchDisabled) {
        this(type, oracleType, container, schema, supportsMetadataLookup(oracleType, schema), containerSwitchDisabled);
    }

    ConnectionDescriptor(final ConnectionType type, final OracleConnectionType oracleType, final String container,
            final String schema, final boolean supportsMetadataLookup, final boolean containerSwitchDisabled) {
        this.type = type;
        this.oracleType = oracleType;
        this.container = container;
        this.schema = schema;
        this.supportsMetadataLookup = supportsMetadataLookup;
        this.containerSwitchDisabled = containerSwitchDisabled;
    }

    public static ConnectionDescriptor descriptor(final Connection conn, final Configuration conf) {
        final boolean containerSwitchDisabled = isContainerSwitchDisabled(conf);
        final ConnectionType type = ConnectionType.type(conn);

        // Non-Oracle connections get the shared NON_ORACLE descriptor without running the
        // container query.
        if (ConnectionType.OTHER == type) {
            return nonOracle();
        }

        try (PreparedStatement stmt = conn.prepareStatement(TEST_CONNECTION_CONTAINER_STMT);
                ResultSet rs = stmt.executeQuery()) {
            // Columns are read by position in the order the query selects them: 1 is the id, 2 the
            // name and 3 the session user.
            rs.next();

            final int containerId = rs.getInt(1);
            final String container = rs.getString(2);
            final String schema = rs.getString(3);

            // A container id of 0 marks a database without containers, whatever name comes back;
            // any other id decides by name, so CDB$ROOT gives CDB and any other name gives PDB.
            final OracleConnectionType oracleType = containerId == 0 ? OracleConnectionType.NON_CONTAINER
                    : OracleConnectionType.type(container);
            final boolean supportsMetadataLookup = supportsMetadataLookup(oracleType, schema);

            return new ConnectionDescriptor(type, oracleType, container, schema, supportsMetadataLookup,
                    containerSwitchDisabled);
        } catch (SQLException e) {
            // This error means the container parameters are not recognised, so only the session
            // user is queried and a non-container descriptor without a container name is returned.
            // Any other SQLException, or a failure of this second query, falls through.
            if (e.getErrorCode() == ConnectionDescriptor.INVALID_USERENV_PARAMETER) {
                try (PreparedStatement stmt = conn.prepareStatement(TEST_CONNECTION_STMT);
                        ResultSet rs = stmt.executeQuery()) {
                    rs.next();

                    final String schema = rs.getString(1);
                    final boolean supportsSchemaMetadataLookup = supportsMetadataLookup(
                            OracleConnectionType.NON_CONTAINER, schema);

                    return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, schema,
                            supportsSchemaMetadataLookup, containerSwitchDisabled);
                } catch (SQLException e1) {
                    // Fall back to a non-container descriptor with container switch disabled
                }
            }
        }

        // This is the last resort: a non-container descriptor with no container or schema,
        // metadata lookup off and container switching disabled.
        return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, null, false, true);
    }

    public static ConnectionDescriptor nonOracle() {
        return NON_ORACLE;
    }

    static final String APEX_LISTENER = "APEX_LISTENER";
    static final String ORDS_PUBLIC_USER = "ORDS_PUBLIC_USER";

    /**
     * Checks oracle container switch configuration flag.
     * <p>
     * Container switch is disabled when a service name suffix is configured.
     * 
     * @param conf to check flag from
     */
    private static boolean isContainerSwitchDisabled(final Configuration conf) {
        // A null configuration leaves switching enabled; otherwise any non-null
        // db.serviceNameSuffix disables it.
        if (null == conf) {
            return false;
        }

        return null != conf.get("db.serviceNameSuffix");
    }

    private static boolean isRootContainer(final String containerName) {
        return ROOT_CONTAINER_NAME.equalsIgnoreCase(containerName);
    }

    /**
     * Lookup needs a PDB or non-container database and the schema ORDS_PUBLIC_USER in any case; a
     * CDB connection as ORDS_PUBLIC_USER gets false.
     */
    private static boolean supportsMetadataLookup(final OracleConnectionType oracleType, final String schema) {
        return oracleType.supportsSchemaLookup() && ORDS_PUBLIC_USER.equalsIgnoreCase(schema);
    }

    private final boolean containerSwitchDisabled;

    private final String container;

    private final boolean supportsMetadataLookup;

    private final OracleConnectionType oracleType;

    private final String schema;

    private final ConnectionType type;

    /**
     * Shared instance returned by nonOracle, with metadata lookup off and container switching
     * disabled.
     */
    private static final ConnectionDescriptor NON_ORACLE = new ConnectionDescriptor(ConnectionType.OTHER,
        OracleConnectionType.NON_ORACLE, null, null, false, true);

    /**
     * Invalid userenv parameter error code
     */
    private static final int INVALID_USERENV_PARAMETER = 2003;

    private static final String ROOT_CONTAINER_NAME = "CDB$ROOT";

    private static final String DEFAULT_CDB_DBA_ROLE = "CDB_DBA";

    private static final String DEFAULT_NONCONTAINER_DBA_ROLE = "DBA";

    private static final String DEFAULT_PDB_DBA_ROLE = "PDB_DBA";

    /**
     * Test connection statement for databases with containers.
     */
    private static final String TEST_CONNECTION_CONTAINER_STMT =
            "select sys_context('userenv', 'con_id') con_id "
            + ",sys_context('userenv', 'con_name') con_name, sys_context('userenv', 'session_user') user_name from dual";

    /**
     * Test connection statement for databases without containers.
     */
    private static final String TEST_CONNECTION_STMT =
                "select sys_context('userenv', 'session_user') user_name from dual";
}
