/*
 * Binds parameter values by position to a wrapped JDBC PreparedStatement and records each bound
 * value by index. Values can be bound in two ways: directly from Java values, or through a
 * DataType's BindingStrategy. The Java-value path casts and adjusts the value, then picks a setter
 * by its runtime kind: null, stream, reader, array or other object. sqlType maps Java classes to
 * JDBC type codes for null binds and for registering out parameters. Subclasses reach the
 * statement through preparedStatement() and read boundValues, and close() closes the statement.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBinder;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleTypes;

public abstract class BindableBase extends StatementBinder {

    public BindableBase(PreparedStatement preparedStatement, Statement stmt) {
        super(stmt);
        this.preparedStatement = preparedStatement;
    }

    public void close() throws SQLException {
        preparedStatement().close();
    }

    /**
     * Binds only inbound parameters; for any other parameter nothing is set or recorded. A
     * SQLException from any setter is logged with the index, statement and value, then rethrown
     * unchanged.
     */
    @Override
    protected void bind(int index, Statement.Parameter param, Object value) throws SQLException {
        try {
            if (param.inbound()) {
                // Enum parameters given a String or null keep that value instead of being cast, so
                // a null can reset the column and a string still compares. The same rule makes
                // setNull bind such parameters as VARCHAR.
                if (Enum.class.isAssignableFrom(param.type()) &&
                    (value instanceof String || value == null)) {
                    //skip casting to enum, cast with string still work with comparison and
                    //can allow reset enum field back to null
                } else {
                    value = param.cast(value);
                }
                //convert BigInteger to BigDecimal
                if (BigInteger.class == param.type() && value != null) {
                    // BigInteger is widened to BigDecimal after the cast, keeping the same numeric
                    // value, and setObject then binds the BigDecimal.
                    value = new BigDecimal((BigInteger) value);
                }
                // A null is first offered to the parameter's DataType, which may supply a typed
                // null value. setNull runs only when there is no DataType or it also yields null.
                if (value == null) {
                    DataType dt = param.datatype();
                    if (dt != null)
                        value = dt.getDataValue(null);
                }
                if (value == null) {
                    setNull(index, param);
                } else if (value instanceof InputStream) {
                    setStream(index, (InputStream) value);
                } else if (value instanceof Reader) {
                    setReader(index, (Reader) value);
                } else if (value.getClass().isArray()) {
                    // Arrays go to setArray, which accepts only String[]. Any other component type
                    // raises IllegalArgumentException rather than SQLException, so it passes the
                    // catch below without being logged.
                    setArray(index, value);
                } else {
                    preparedStatement().setObject(index, value);
                }
                // Null value is also stored.
                boundValues.put(index, value);
            }
        } catch (SQLException e) {
            LOG.info("Error occurred while binding parameter at index: " + index +
                     " for statment: " + stmt  + "with value: " + value);
            LOG.info(e);
            throw e;
        }
    }

    /**
     * Binds through the DataType's BindingStrategy, but only when the effective binding mode is
     * IN; other modes are left to subclasses. The position becomes a token such as ":3" for index
     * 3, which both the DataBinding and the strategy use to address the placeholder. A null value
     * is replaced by the DataType's null value before binding.
     */
    @Override
    protected void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException {
        BindingMode bindMode = param.access().asBindingMode();
        if (bindMode.getEffectiveMode() == BindingMode.IN) {
            try {
                DataType datatype = param.datatype();
                if (value == null && datatype != null)
                    value = datatype.getDataValue(null);
                String bindToken = ":"+index;
                DataBinding dataBinding = JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype, bindMode);
                // The context is given the statement before getBind is called, so the strategy
                // built from it refers to this statement.
                bindContext.setStatement(preparedStatement());
                BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
                callBinding.setByPositionBindToken(bindToken);
                callBinding.bind(preparedStatement(), (DataValue) value);
                boundValues.put(index, value);
            } catch (SQLException e) {
                LOG.info("Error occurred while binding parameter at index: " + index +
                         " for statment: " + stmt  + "with value: " + value);
                LOG.info(e);
                throw e;
            }
        }
    }

    protected PreparedStatement preparedStatement() {
        return preparedStatement;
    }

    /**
     * Maps a parameter's declared class to a JDBC type code. When the class is
     * UnknownParameterType, the value's runtime class is used instead, and a null value falls back
     * to String, giving VARCHAR.
     */
    protected int sqlType(Class<?> type, Object value) {
        if (type == UnknownParameterType.class) {
            //default of java.sql.Types.VARCHAR
            if (value == null) {
                type = String.class;
            } else {
                type = value.getClass();
            }
        }
        return sqlType(type);
    }

    protected int sqlType(DataType datatype) {
        return datatype.getSqlDataType(ValueType.DATUM);
    }
    
    /**
     * Checks run in order and the first match wins: String to VARCHAR, numeric classes to NUMERIC,
     * InputStream to BLOB, Reader to CLOB, then BFILE, TIMESTAMP, ROWID and the Oracle CURSOR
     * type. InputStream and Reader must match exactly, while Timestamp, RowId and ResultSet also
     * accept subtypes. Any class not matched throws IllegalArgumentException.
     */
    public static int sqlType(Class<?> type)
        throws IllegalArgumentException {
        if (type == String.class) {
            return java.sql.Types.VARCHAR;
        } else if (PrimitiveTypes.isNumeric(type)) {
            return java.sql.Types.NUMERIC;
        } else if (type == InputStream.class) {
            return java.sql.Types.BLOB;
        } else if (type == Reader.class) {
            return java.sql.Types.CLOB;
        } else if (type == OracleBfile.class) {
                return OracleTypes.BFILE;
        } else if (Timestamp.class.isAssignableFrom(type)) {
            return java.sql.Types.TIMESTAMP;
        } else if (RowId.class.isAssignableFrom(type)) {
                return java.sql.Types.ROWID;
        } else if (ResultSet.class.isAssignableFrom(type)) {
            return OracleTypes.CURSOR;
        }
        throw new IllegalArgumentException(type.getName() + " is not supported");
    }

    /**
     * Only String arrays are supported, and they are passed to JDBCArrays; an int[], for instance,
     * fails with "int[] is not supported".
     */
    private void setArray(int index, Object value) throws SQLException {
        if (value != null) {
            Class<?> type = value.getClass().getComponentType();
            if (type == String.class) {
                JDBCArrays.setStringArray(preparedStatement(), index, (String[]) value);
                return;
            }
            throw new IllegalArgumentException(type.getName() + "[] is not supported");
        }
    }

    /**
     * Enum parameters are bound as a null VARCHAR, matching how non-null enum values are passed as
     * strings. Other types use their sqlType mapping, which throws for unsupported classes.
     */
    private void setNull(int index, Statement.Parameter param) throws SQLException {
        Class<?> type = Enum.class.isAssignableFrom(param.type()) ? String.class : param.type();
        preparedStatement().setNull(index, sqlType(type, null));
    }

    private void setReader(int index, Reader in) throws SQLException {
        preparedStatement().setCharacterStream(index, in);
    }

    private void setStream(int index, InputStream in) throws SQLException {
        // InputStreams are always bound as BLOB content and Readers as character streams; the
        // stream itself is handed to the driver.
        preparedStatement().setBlob(index, in);
    }

    /**
     * Insertion-ordered record of index to bound value, including nulls, written into error logs.
     * Rebinding an index replaces its value but keeps its first position.
     */
    protected final Map<Integer, Object> boundValues = new LinkedHashMap<>();

    private final PreparedStatement preparedStatement;

    private static final Log LOG = Log.get(BindableBase.class);
}
