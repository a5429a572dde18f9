/*
 * Resolves a possibly qualified procedure name against an Oracle database and loads its argument
 * metadata, caching the result per database. A Procedure is built by first calling
 * DBMS_UTILITY.NAME_RESOLVE to fill the owner, package and procedure parts, then querying
 * ALL_ARGUMENTS for those parts; it is valid only if both steps succeed. The static getProcedure,
 * reloadProcedure and invalidateCache use a two-level cache. The outer level maps a connection's
 * URL to an inner cache, and the inner cache maps a request (URL, database user, raw name) to the
 * Procedure built when that request is first asked for.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformCache;
import oracle.jdbc.OracleCallableStatement;

public class Procedure { 

    /**
     * Owner, package and procedure parts are set by resolveNameNew before load reads them; any may
     * be null afterwards, which resolvedName skips.
     */
    private String _owner;
    private String _pkgName;
    private String _proc;
    /**
     * The name exactly as the caller passed it, used as input to name resolution and returned by
     * name().
     */
    private final String _rawName;
    /**
     * Fixed at construction, so a failed lookup is retried only by evicting this object from the
     * cache and building a new one.
     */
    private final boolean _valid;

    /**
     * Resolution must succeed before load runs, since load queries by the parts it sets; params is
     * a field initializer and so is already an empty map when load fills it.
     */
    public Procedure(final Connection conn, final String jdbcUserName, final String name) {
        _rawName = name;
        if (resolveNameNew(conn, jdbcUserName))
            _valid = load(conn);
        else
            _valid = false;
    }

    /**
     * Upper-cases the lookup name, so it finds an entry only when the key stored from
     * Argument.getCol() is upper case; returns null when absent.
     */
    public Argument getArgument(final String name) {
        return params.get(name.toUpperCase());
    }

    public boolean isValid() {
        return _valid;
    }

    public String name() {
        return _rawName;
    }

    /**
     * Returns a fresh lower-cased set in the map's iteration order, so callers can change it
     * without touching params; two keys differing only in case would collapse into one.
     */
    public Set<String> parameterNames() {
        final Set<String> parameterNames = new LinkedHashSet<String>(params.keySet().size());
        for (final String key : params.keySet()) {
            parameterNames.add(key.toLowerCase());
        }
        return parameterNames;
    }

    /**
     * Joins the non-null parts with dots, e.g. owner HR, package PKG, proc P gives HR.PKG.P, and
     * owner HR with no package gives HR.P; with every part null it returns an empty string.
     */
    public String resolvedName() {
        final StringBuilder b = new StringBuilder();
        if (_owner != null) {
            b.append(_owner);
            b.append('.');
        }
        if (_pkgName != null) {
            b.append(_pkgName);
            b.append('.');
        }
        if (_proc != null) {
            b.append(_proc);
        }
        return b.toString();
    }

    /**
     * Returns true once the query completes, even with zero rows, so a procedure without named
     * arguments is still valid; any SQLException is logged and yields false, and the statement and
     * result set are closed in every case.
     */
    private boolean load(final Connection conn) {
        boolean valid = false;

        Statement stmt = null;
        ResultSet rs = null;
        try {
            LOG.fine("Procedure.load(), _pkgName=" + _pkgName + " _owner=" + _owner + " _proc=" + _proc);

            final Pair<PreparedStatement, ResultSet> result = getProcedureColumns(conn, _pkgName, _owner, _proc);
            stmt = result.first();
            rs = result.second();

            while (rs.next()) {
                final Argument a = new Argument(rs);

                // HashMap.put replaces an earlier Argument with the same column name, so only the
                // last row for that name is kept.
                params.put(a.getCol(), a);
            }
            valid = true;
        } catch (final SQLException e) {
            LOG.severe(e);
        } finally {
            Closeables.close(rs, stmt);
        }
        return valid;
    }

    /**
     * Returns true whenever the resolve call executes, whatever parts it hands back; on a
     * SQLException it returns false, quietly for the two error codes in the constants and after
     * logging for any other.
     */
    private boolean resolveNameNew(final Connection conn, final String jdbcUserName) {

        OracleCallableStatement call = null;

        try {
            /*
             * DBMS_UTILITY.NAME_RESOLVE ( name IN VARCHAR2, context IN NUMBER,
             * schema OUT VARCHAR2, part1 OUT VARCHAR2, part2 OUT VARCHAR2, dblink OUT VARCHAR2, part1_type OUT
             * NUMBER, object_number OUT NUMBER);
             */

            call = (OracleCallableStatement) conn.prepareCall(PLSQL_DBMS_UTILITY_RESOLVE);

            // Bind the resolved schema parameter for oracle.
            call.registerOutParameter(2, Types.VARCHAR);

            // Bind the resolved part1 parameter for oracle.
            call.registerOutParameter(3, Types.VARCHAR);

            // Bind the resolved part2 parameter for oracle.
            call.registerOutParameter(4, Types.VARCHAR);

            // Bind the resolved dblink parameter for oracle.
            call.registerOutParameter(5, Types.VARCHAR);

            // Bind the resolved part1_type parameter for oracle.
            call.registerOutParameter(6, Types.NUMERIC);

            // Bind the resolved object_number parameter for oracle.
            call.registerOutParameter(7, Types.NUMERIC);

            // Indexes follow the order of the placeholders in PLSQL_DBMS_UTILITY_RESOLVE, so 1 is
            // :NAME and 2 through 7 are the out values registered above.
            call.setString(1, _rawName);

            // Execute the callable statement
            call.execute();

            // Get the parameters from the call
            final String schema = call.getString(2);
            final String part1 = call.getString(3);
            final String part2 = call.getString(4);

            // part1, part2 and schema become package, procedure and owner, which load then uses as
            // its bind values.
            _pkgName = part1;
            _proc = part2;
            _owner = schema;

            LOG.fine("==== Procedure.resolveName() FOUND procedure: _pkgName=" + _pkgName + " _owner=" + _owner
                    + " _proc=" + _proc);
            return true;
        } catch (final SQLException e) {
            final int errorCode = SQLExceptions.getErrorCode(e);    // using common utility for vendor error code
            // Expected and unexpected codes both end in false; the only difference is that
            // unexpected ones are logged.
            if (OBJECT_DOES_NOT_EXIST == errorCode || INSUFFICIENT_PRIVILEGES == errorCode)
                return false;
            // Log other unexpected errors
            LOG.severe(e);
            return false;
        } finally {
            // Closed whether resolution succeeded or threw.
            Closeables.close(call);
        }
    }


    /**
     * Gets the provided procedure. The procedure definition is cached per database URL.
     *
     * @param ctx the request context
     * @param name the procedure name
     * @return the procedure, or null if no cache is available
     * @throws IOException
     * @throws SQLException
     */
    public static Procedure getProcedure(final ModApexContext ctx, final String name) throws SQLException, IOException {
        return getProcedure(ctx, name, false); // false = do not log monitor info
    }

    /**
     * Returns null when no inner cache exists for the URL; an invalid Procedure is evicted so the
     * next call rebuilds it, but it is still returned to this caller with isValid() false.
     */
    public static Procedure getProcedure(final ModApexContext ctx, final String name, final boolean isLogging) throws SQLException,
            IOException {
        Procedure proc = null;
        final Connection conn = ctx.getConnection();

        // The URL selects the inner cache; GetProcedureRequest reads it again to form part of the
        // key.
        final String URL = conn.getMetaData().getURL();

        final TransformCache<GetProcedureRequest, Procedure> cache;
        if (ctx.isMonitorInfo() && isLogging) {
            ctx.getRequest().setMonitorInfo("Procedure");
        }
        cache = PROCEDURE_CACHES.apply(URL);

        if (cache != null) {
            /*
             * create request object for cache lookup, even if name is package.
             */
            final GetProcedureRequest procedureRequest = new GetProcedureRequest(conn, ctx.getDatabaseUser(), name);
            // When the inner cache lacks this request, GetProcedure builds the Procedure using
            // this request's connection.
            proc = cache.apply(procedureRequest);

            if (proc.isValid() == false) {
                cache.remove(procedureRequest);
            }
        }
        // Debug and monitor output only; a missing Procedure returns null here before its params
        // are read.
        if (ctx.isDebug() || ctx.isMonitorInfo()) {
            if (proc == null) {
                return null;
            }

            final Map<String, Argument> paramsVar = proc.params;

            if (paramsVar != null) {
                if (ctx.isDebug()) {
                    ctx.debug("*** Total number of arguments: " + paramsVar.size() + " ");
                }

                if (ctx.isMonitorInfo() && isLogging) {
                    ctx.getRequest().setMonitorInfo("Args: " + paramsVar.size() + " ");
                }
            }
        }

        return proc;
    }

    /**
     * Clears every cached Procedure for the current connection's URL; caches for other URLs keep
     * their entries.
     */
    public static void invalidateCache(final ModApexContext ctx) throws SQLException {
        final Connection conn = ctx.getConnection();
        final String URL = conn.getMetaData().getURL();
        final TransformCache<GetProcedureRequest, Procedure> cache;

        cache = PROCEDURE_CACHES.apply(URL);
        if (cache != null)
            cache.clear();
    }

    /**
     * Reload the value in the cache and return true if found, false if not (i.e., no data in cache).
     */
    public static boolean reloadProcedure(final ModApexContext ctx, final String name) throws SQLException, IOException {
        final Connection conn = ctx.getConnection();
        final String URL = conn.getMetaData().getURL();
        final TransformCache<GetProcedureRequest, Procedure> cache;

        cache = PROCEDURE_CACHES.apply(URL);
        if (cache != null) {
            final GetProcedureRequest req = new GetProcedureRequest(conn, ctx.getDatabaseUser(), name);
            // Removing first forces apply to build a fresh Procedure from the database instead of
            // returning the cached one; true means an object came back, which may still be
            // invalid.
            cache.remove(req);
            final Procedure proc = cache.apply(req);
            return proc != null;
        }
        return false;
    }

    /**
     * Returns both the statement and the result set so the caller can close them after reading;
     * the package variant adds a third bind, and a blank or whitespace-only package name counts as
     * none.
     */
    private static Pair<PreparedStatement, ResultSet> getProcedureColumns(final Connection conn, final String pkgName,
            final String owner, final String proc) throws SQLException {

        // Maps each data_type name to a numeric code, with 1111 for any type not listed; object
        // types report owner.type_name, precision falls back to data_length when data_precision is
        // null, nullable is always YES, and rows without an argument name are excluded.
        final String sqlProc = "SELECT \n" + " DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, "
                + " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, "
                + " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, "
                + " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, "
                + " 1111) AS data_type,\n"
                + " DECODE(data_type, 'OBJECT', type_owner || '.' || "
                + " type_name, data_type) AS type_name,\n"
                + " DECODE (data_precision, NULL, "
                + " data_length, data_precision) AS precision,\n"
                + " data_length AS length, "
                + " data_scale  AS scale,\n"
                + " 'YES' AS nullable, argument_name AS column_name\n"
                + " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n"
                + " AND object_name =? /*PROC*/";
        final String sqlPackage = "SELECT \n" + " DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, "
                +
                " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, "
                +
                " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, "
                +
                " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, "
                +
                " 1111) AS data_type,\n"
                +
                " DECODE(data_type, 'OBJECT', type_owner || '.' || "
                +
                " type_name, data_type) AS type_name,\n"
                +
                " DECODE (data_precision, NULL, "
                +
                " data_length, data_precision) AS precision,\n"
                +
                " data_length AS length, "
                +
                " data_scale  AS scale,\n"
                +
                " 'YES' AS nullable, argument_name AS column_name\n"
                +
                " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n"
                +
                " AND object_name =? /*PROC*/ AND package_name =? /*PKG_NAME*/";

        ResultSet rs = null;
        PreparedStatement stmt = null;
        if (hasPackage(pkgName)) {

            stmt = conn.prepareStatement(sqlPackage);

        } else {
            stmt = conn.prepareStatement(sqlProc);
        }
        stmt.setString(1, owner);
        stmt.setString(2, proc);

        // Must use the same test as the statement choice above, or the number of binds would not
        // match the chosen SQL.
        if (hasPackage(pkgName)) {
            stmt.setString(3, pkgName);
        }
        rs = stmt.executeQuery();
        return Pair.pair(stmt, rs);
    }

    private static boolean hasPackage(final String pkgName) {
        return pkgName != null && !pkgName.trim().isEmpty();
    }

    /**
     * Keyed by Argument.getCol() and filled only by load during construction.
     */
    private final Map<String, Argument> params = new HashMap<String, Argument>();
    private static final Log LOG = Log.get(Procedure.class);

    /**
     * Error codes for which resolveNameNew returns false without logging.
     */
    private final static int OBJECT_DOES_NOT_EXIST = 6564;
    private final static int INSUFFICIENT_PRIVILEGES = 1031;

    /**
     * Runs name resolution with a fixed context argument; its out values fill the owner, package
     * and procedure fields.
     */
    private static final String PLSQL_DBMS_UTILITY_RESOLVE = "begin " +
            " DBMS_UTILITY.NAME_RESOLVE ( " +
            "  name          => :NAME,   " +
            " context       => 1,   " +
            "schema        => :SCHEMA,   " +
            " part1         => :PART1,   " +
            " part2         => :PART2,   " +
            "dblink        => :DBLINK,   " +
            " part1_type    => :PART1_TYPE,   " +
            " object_number => :NUM);" +
            "end;";

    // Holds the caches, keyed by database URL, that return Procedures when requested.
    private static final TransformCache<String, TransformCache<GetProcedureRequest, Procedure>> PROCEDURE_CACHES;
    static {
        // The outer cache obtains an inner cache through CacheForURL for each URL it is asked for.
        PROCEDURE_CACHES = new TransformCache<String, TransformCache<GetProcedureRequest, Procedure>>(new CacheForURL(), false);
    };

    private static final class CacheForURL implements Transform<String, TransformCache<GetProcedureRequest, Procedure>> {
        @Override
        public TransformCache<GetProcedureRequest, Procedure> apply(final String url) {
            // Ignores the url; inner caches are told apart only by the URL they are stored under.
            return new TransformCache<GetProcedureRequest, Procedure>(new GetProcedure());
        }
    }

    private static final class GetProcedure implements Transform<GetProcedureRequest, Procedure> {
        @Override
        public Procedure apply(final GetProcedureRequest x) {
            // Builds the Procedure with whichever connection the triggering request carried.
            return new Procedure(x.conn, x.jdbcSchema, x.procedureName);
        }
    }

    /**
     * Cache key; conn is carried only to build a Procedure on a miss and is left out of equals and
     * hashCode, so requests from different connections with the same URL, user and name share one
     * entry.
     */
    private static final class GetProcedureRequest {
        final Connection conn;
        final String jdbcSchema;
        final String jdbcUrl;
        final String procedureName;

        GetProcedureRequest(final Connection conn, final String jdbcSchema, final String procedureName)
                throws SQLException {
            this.conn = conn;
            this.jdbcUrl = conn.getMetaData()
                    .getURL();
            this.jdbcSchema = jdbcSchema;
            this.procedureName = procedureName;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final GetProcedureRequest other = (GetProcedureRequest) obj;
            if (jdbcSchema == null) {
                if (other.jdbcSchema != null)
                    return false;
            } else if (!jdbcSchema.equals(other.jdbcSchema))
                return false;
            if (jdbcUrl == null) {
                if (other.jdbcUrl != null)
                    return false;
            } else if (!jdbcUrl.equals(other.jdbcUrl))
                return false;
            if (procedureName == null) {
                if (other.procedureName != null)
                    return false;
            } else if (!procedureName.equals(other.procedureName))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same three fields as equals, so equal requests hash alike.
            result = prime * result + ((jdbcSchema == null) ? 0 : jdbcSchema.hashCode());
            result = prime * result + ((jdbcUrl == null) ? 0 : jdbcUrl.hashCode());
            result = prime * result + ((procedureName == null) ? 0 : procedureName.hashCode());
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("GetProcedureRequest [jdbcUrl=");
            builder.append(jdbcUrl);
            builder.append(", jdbcSchema=");
            builder.append(jdbcSchema);
            builder.append(", procedureName=");
            builder.append(procedureName);
            builder.append("]");
            return builder.toString();
        }
    }
}
