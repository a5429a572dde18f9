/*
 * Executes a prepared call or update, optionally as a batch, and gathers its results into a map
 * keyed by parameter or generated-column name. While binding, each out or in-out parameter's name,
 * index, DataType and BindingStrategy are recorded in an OutboundParameters table and the
 * parameter is registered with the CallableStatement. After execute runs, each outbound parameter
 * is read back through that table and massageValues turns raw driver objects into streams, readers
 * or Timestamps; then the first row of generated keys is added. Parameters must therefore be bound
 * before execute, and binding out parameters needs the statement to be a CallableStatement.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.jdbc.BlobInputStream;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.OracleBfileInputStream;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class BindableCallImpl extends BindableBase implements BindableCall {
    public BindableCallImpl(Log log, PreparedStatement preparedStatement, Statement stmt, Maps maps) {
        super(preparedStatement, stmt);
        this.log = log;
        this.maps = maps;
    }

    /**
     * Adds the current bindings as a batch entry and switches execute to executeBatch. It is
     * refused with SQLException when the statement names generated columns.
     */
    @Override
    public BindableCall batch() throws SQLException {
        if (NullOrEmpty.nullOrEmpty(stmt.generatedColumns())) {
            preparedStatement().addBatch();
            batch = true;
            return this;
        }
        throw new SQLException("not permitted with auto generated columns");
    }

    @Override
    public BindableCallResults execute() throws SQLException {
        super.beforeExecute();
        // Holds one count for a single update; a batch replaces it with the driver's per-entry
        // counts, so three batched entries give an array of three.
        int[] rowsAffectedCount = {0};
        ImmutableMap.Builder<String, Object> params = maps.builder();
        try {
            if (batch) {
                rowsAffectedCount = preparedStatement().executeBatch();
            } else {
                rowsAffectedCount[0] = preparedStatement().executeUpdate();
            }
            // Out values are read before generated keys, and both go into the same name-keyed
            // builder; neither is read if execution throws.
            bindOutboundParameters(params);
            bindGeneratedColumns(params);
        } catch(SQLException e) {
            log.fine("Error occurred during execution of: " + stmt  + "with values: " + boundValues);
            log.fine(e);
            throw e;
        }
        ImmutableMap<String, Object> results = params.build();
        return new BindableCallResultsImpl(this, rowsAffectedCount, results);
    }

    @Override
    public oracle.dbtools.common.stmt.Statement statement() {
        return stmt;
    }

    /**
     * Handles OUT and IN OUT parameters through the DataType's BindingStrategy and passes pure IN
     * ones to the base class. The DataType and strategy are stored under the index before bind, so
     * the value can be read back after execution. For IN OUT, the input value is sent too,
     * replaced by the DataType's null value when none is given.
     */
    @Override
    protected void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException {
        BindingMode bindMode = param.access().asBindingMode();
        Object inputValue = value;
        if (bindMode.getEffectiveMode() != BindingMode.IN) {
            try {
                // for return output parameters
                outbounds.add(param.name(), index);
                DataType datatype = param.datatype();
                if (inputValue == null && datatype != null)
                    inputValue = datatype.getDataValue(null);
                String bindToken = ":" + index;
                DataBinding dataBinding = JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype, bindMode);
                bindContext.setStatement(preparedStatement());
                BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
                callBinding.setByPositionBindToken(bindToken);
                boundValues.put(index, inputValue);
                // for return output parameters
                outbounds.add(index, datatype);
                outbounds.add(index, callBinding);
                // Binds on the CallableStatement view of the statement rather than the plain
                // PreparedStatement.
                callBinding.bind(call(), (DataValue) inputValue);
            } catch (SQLException e) {
                log.info("Error occurred while binding parameter at index: " + index +
                         " for statment: " + stmt  + "with value: " + inputValue);
                log.info(e);
                throw e;
            }
        } else {
            super.bind(bindContext, index, param, value);
        }
    }

    /**
     * Legacy path: the base class binds any inbound value first. An outbound parameter is then
     * recorded with a null DataType and strategy, which makes OutboundParameters.value read it
     * with getObject. It is registered with the JDBC type from sqlType, for example VARCHAR for an
     * UnknownParameterType whose value is null.
     */
    @Override
    protected void bind(int index, Statement.Parameter param, Object value) throws SQLException {
        super.bind(index, param, value);
        if (param.outbound()) {
            // for return output parameters
            outbounds.add(param.name(), index);
            outbounds.add(index, (DataType) null);
            outbounds.add(index, (BindingStrategy) null);
            call().registerOutParameter(index, sqlType(param.type(), value));
        }
    }

    /**
     * Reads only the first row of generated keys and pairs the named columns with result columns
     * by position, so the first name gets column 1. If the driver returns no result set or no row,
     * nothing is added, and the result set is closed in every case.
     */
    private void bindGeneratedColumns(ImmutableMap.Builder<String, Object> params) throws SQLException {
        Iterable<String> generatedColumns = stmt.generatedColumns();
        int size = Iterables.size(generatedColumns);
        if (size > 0) {
            ResultSet rs = null;
            try {
                rs = preparedStatement().getGeneratedKeys();
                Iterator<String> iter = generatedColumns.iterator();
                if (rs != null && rs.next()) {
                    for (int i = 0; i < size; i++) {
                        String key = iter.next();
                        Object value = rs.getObject(i+1);
                        params.add(key, value);
                    }
                }
            } finally {
                Closeables.close(rs);
            }
        }
    }

    private void bindOutboundParameters(ImmutableMap.Builder<String, Object> params)
        throws SQLException {
        // Each outbound parameter is looked up by name, so several indexes sharing one name yield
        // a single value.
        for (Statement.Parameter p : stmt.outbound()) {
            Object value = outbounds.value(call(), p.name());
            params.add(p.name(), value);
        }
    }

    /**
     * Casts the wrapped statement, which succeeds only when it was prepared as a call.
     */
    private CallableStatement call() {
        PreparedStatement stmt = preparedStatement();
        return (CallableStatement) stmt;
    }

    /**
     * Reads an out value through the recorded strategy, or as the driver's Oracle object when no
     * strategy exists, then converts it with the DataType. Any exception on this path drops back
     * to plain getObject and the generic conversion.
     */
    private static Object massageValues(BindingStrategy callBinding, CallableStatement stmt, int index, DataType datatype)
        throws SQLException {
        try {
            Object value = (callBinding != null) ? (callBinding.getOutput()) : (((OracleCallableStatement) stmt).getOracleObject(index));
            return massageValues(stmt, index, datatype, value);
        } catch (Exception e) {
            return massageValues(stmt, index);
        }
    }

    private static Object massageValues(CallableStatement stmt, int index) throws SQLException {
        Object value = stmt.getObject(index);
        return massageValues(stmt, index, value);
    }

    /**
     * The DataType's conversion wins when a DataType is present and does not throw, even if it
     * returns null. Otherwise the raw value goes through the generic conversion.
     */
    private static Object massageValues(CallableStatement stmt, int column, DataType datatype, Object value)
        throws SQLException {
        try {
            if (datatype != null)
                return datatype.getDataValue(value);
        } catch (Exception e) {
            //ignore
        }
        return massageValues(stmt, column, value);
    }

    /**
     * Wraps LOB and BFILE locators in stream or reader adapters, and re-reads Oracle timestamp
     * types with getTimestamp so callers get java.sql.Timestamp. Any other value, including null,
     * is returned as is.
     */
    private static Object massageValues(CallableStatement stmt, int column, Object value)
        throws SQLException {
        if (Blob.class.isInstance(value)) {
            value = new BlobInputStream((Blob) value);
        } else if (Clob.class.isInstance(value)) {
            value = new ClobReader((Clob) value);
        } else if (TIMESTAMP.class.isInstance(value)) {
            value = stmt.getTimestamp(column);
        } else if (TIMESTAMPTZ.class.isInstance(value)) {
            value = stmt.getTimestamp(column);
        } else if (TIMESTAMPLTZ.class.isInstance(value)) {
            value = stmt.getTimestamp(column);
        } else if (OracleBfile.class.isInstance(value)) {
            value = new OracleBfileInputStream((OracleBfile) value);
        }
        return value;
    }

    /**
     * Set once batch() is called and never reset, so every later execute on this instance uses
     * executeBatch.
     */
    private boolean batch = false;

    private final Log log;
    private final Maps maps;

    /**
     * Per-call table of outbound parameters: each name maps to the list of indexes it was bound
     * at, and each index maps to the DataType and BindingStrategy used to read it back.
     */
    class OutboundParameters {
        void add(int index, BindingStrategy dataBinding) {
            dataBindings.put(index, dataBinding);
        }

        void add(int index, DataType dataTypes) {
            this.dataTypes.put(index, dataTypes);
        }

        /**
         * Appends the index to the name's list, creating the list on first use; a name bound at
         * indexes 2 and 5 keeps [2, 5], and binding the same index twice lists it twice.
         */
        void add(String name, int index) {
            List<Integer> indexes = this.indexes.get(name);
            if (indexes == null) {
                indexes = new ArrayList<Integer>();
            }
            indexes.add(index);
            this.indexes.put(name, indexes);
        }

        /**
         * Reads every index recorded for the name in binding order and returns the last non-null
         * value; null at index 2 and 7 at index 5 gives 7, and an unknown name gives null. Indexes
         * with a DataType use the strategy-based read, the others getObject.
         */
        Object value(CallableStatement stmt, String name)
            throws SQLException {
            Object value = null;
            List<Integer> indexes = this.indexes.get(name);
            if (indexes != null) {
                for (int index : indexes) {
                    Object candidate;
                    DataType datatype = dataTypes.get(index);
                    if (datatype != null) {
                        candidate = massageValues(dataBindings.get(index), stmt, index, datatype);
                    } else {
                        candidate = massageValues(stmt, index);
                    }
                    if (candidate != null) value = candidate;
                }
            }
            return value;
        }

        private final Map<Integer, BindingStrategy> dataBindings = new HashMap<Integer, BindingStrategy>();
        private final Map<Integer, DataType> dataTypes = new HashMap<Integer, DataType>();

        private final Map<String, List<Integer>> indexes = new HashMap<String, List<Integer>>();
    }

    private final OutboundParameters outbounds = new OutboundParameters();
}
