/*
 * Binds integer and string arrays to callable statement parameters and reads array out-parameters,
 * choosing a binding strategy from the connected database's major version. The static helpers
 * create a fresh strategy on each call. Below version 12, values are bound as PL/SQL index tables.
 * Otherwise they are packed into maps keyed from 1 and bound as Oracle collections of
 * SYS.DBMS_SQL.NUMBER_TABLE or SYS.OWA.VC_ARR. Each binder casts the statement to
 * OracleCallableStatement, so statements must be of that type.
 */
package oracle.dbtools.common.jdbc;

import com.google.common.collect.Iterables;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

public abstract class JDBCArrays {

    protected final Statement stmt;

    protected JDBCArrays(Statement stmt) {
        this.stmt = stmt;
    }
    
    /**
     * Reads an out-parameter the same way under both strategies; the statement must be a
     * CallableStatement.
     */
    public <T> JDBCArray<T> getArray(int parameterIndex, Class<T> elementType) throws SQLException {
        Array array = ((CallableStatement) stmt).getArray(parameterIndex);
        return new JDBCArray<T>(array, elementType);
    }

    public abstract void setNumberArray(int parameterIndex, int... values) throws SQLException;

    public abstract void setStringArray(int parameterIndex, Iterable<String> values) throws SQLException;

    public abstract void setStringArray(int parameterIndex, String... values) throws SQLException;

    protected abstract void setStringArray(int parameterIndex, Map<Integer, String> values) throws SQLException;

    public static <T> JDBCArray<T> getArray(CallableStatement stmt, int parameterIndex, Class<T> elementType) throws SQLException {
        return arraySupport(stmt).getArray(parameterIndex, elementType);
    }

    public static void setNumberArray(Statement stmt, int parameterIndex, int... values) throws SQLException {
        arraySupport(stmt).setNumberArray(parameterIndex, values);
    }

    public static void setStringArray(Statement stmt, int parameterIndex, Iterable<String> values) throws SQLException {
        arraySupport(stmt).setStringArray(parameterIndex, values);
    }

    public static void setStringArray(Statement stmt, int parameterIndex, String... values) throws SQLException {
        arraySupport(stmt).setStringArray(parameterIndex, values);
    }

    /**
     * Reads the major version from connection metadata on each call. For example, a version 11
     * database gets PLSQLIndexTableSupport, and version 12 or later gets JDBCArraySupport.
     */
    private static JDBCArrays arraySupport(Statement stmt) throws SQLException {
        final int majorVersion = stmt.getConnection().getMetaData().getDatabaseMajorVersion();
        if (majorVersion < JDBC_ARRAY_SUPPORTED_VERSION) {
            return new PLSQLIndexTableSupport(stmt);
        }
        return new JDBCArraySupport(stmt);
    }

    static class PLSQLIndexTableSupport extends JDBCArrays {

        public PLSQLIndexTableSupport(Statement stmt) {
            super(stmt);
        }

        /**
         * Binds the ints as an INTEGER index table whose maximum and current lengths both equal
         * the array length.
         */
        @Override
        public void setNumberArray(int parameterIndex, int... values) throws SQLException {
            ((OracleCallableStatement) stmt).setPlsqlIndexTable(parameterIndex, values, values.length, values.length, Types.INTEGER, 0);
        }

        @Override
        public void setStringArray(int parameterIndex, Iterable<String> values) throws SQLException {
            // Counts the elements first to size the target array, so the iterable is traversed
            // twice.
            String[] asArray = oracle.dbtools.common.util.Iterables.asArray(values, new String[Iterables.size(values)]);
            setStringArray(parameterIndex, asArray);
        }

        @Override
        public void setStringArray(int parameterIndex, String... values) throws SQLException {
            final String[] EMPTY = { null };
            final OracleCallableStatement ocs = (OracleCallableStatement) stmt;
            // Null or empty input binds a one-element table holding a single null instead of zero
            // elements.
            if (values == null || values.length == 0) {
                ocs.setPlsqlIndexTable(parameterIndex, EMPTY, EMPTY.length, EMPTY.length, Types.VARCHAR, 0);
            } else {
                final int longestString = longestString(values);
                // The element length is the longest value: {"ab", "abcde"} binds with 5, while
                // values that are all null or empty give 0 and fall back to 255.
                ocs.setPlsqlIndexTable(parameterIndex, values, values.length, values.length, Types.VARCHAR, (longestString == 0) ? 255 : longestString);
            }
        }

        @Override
        protected void setStringArray(int parameterIndex, Map<Integer, String> values) throws SQLException {
            // Map input is accepted only by JDBCArraySupport; this strategy throws
            // UnsupportedOperationException for it.
            throw new UnsupportedOperationException();
        }

        private int longestString(String[] values) {
            int maxLength = 0;
            for (String value : values) {
                // Null entries count as length 0.
                int length = value == null ? 0 : value.length();
                if (length > maxLength) {
                    maxLength = length;
                }
            }
            return maxLength;
        }
    }

    private static class JDBCArraySupport extends JDBCArrays {

        JDBCArraySupport(Statement stmt) {
            super(stmt);
        }

        @Override
        public void setNumberArray(int parameterIndex, int... values) throws SQLException {
            final OracleCallableStatement ocs = (OracleCallableStatement) stmt;
            // Positions start at 1, so values {7, 9} become {1=7, 2=9}, the index-keyed map that
            // createOracleArray binds to the named collection type.
            final Map<Integer, Integer> vals = new HashMap<Integer, Integer>();
            int c = 1;
            for (int value : values)
                vals.put(Integer.valueOf(c++), Integer.valueOf(value));
            Array arr = ((OracleConnection) ocs.getConnection()).createOracleArray(DBMS_NUMBER_ARRAY_TYPE, vals);
            ocs.setArray(parameterIndex, arr);
        }

        @Override
        public void setStringArray(int parameterIndex, Iterable<String> values) throws SQLException {
            int c = 1;
            // Uses a HashMap, unlike the LinkedHashMap in the varargs overload; both key each
            // value by its 1-based position.
            final Map<Integer, String> vals = new HashMap<Integer, String>();
            for (String value : values)
                vals.put(Integer.valueOf(c++), value);
            setStringArray(parameterIndex, vals);
        }

        @Override
        public void setStringArray(int parameterIndex, String... values) throws SQLException {
            final Map<Integer, String> vals = new LinkedHashMap<Integer, String>();
            int c = 1;
            for (String val : values)
                vals.put(Integer.valueOf(c++), val);
            setStringArray(parameterIndex, vals);
        }

        @Override
        protected void setStringArray(int parameterIndex, Map<Integer, String> values) throws SQLException {
            final OracleCallableStatement ocs = (OracleCallableStatement) stmt;
            // Both string overloads end here, binding a SYS.OWA.VC_ARR collection.
            Array arr = ((OracleConnection) ocs.getConnection()).createOracleArray(OWA_VARCHAR_ARRAY_TYPE, values);
            ocs.setArray(parameterIndex, arr);
        }

    }

    private static final String DBMS_NUMBER_ARRAY_TYPE = "SYS.DBMS_SQL.NUMBER_TABLE";

    /**
     * Databases with a major version below this value get index-table binding.
     */
    private static final int JDBC_ARRAY_SUPPORTED_VERSION = 12;

    private static final String OWA_VARCHAR_ARRAY_TYPE = "SYS.OWA.VC_ARR";
}
