package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataParameter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.TypeMetadata.Attribute;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.jdbc.OraclePreparedStatement;

/**
 * DataTypeFactory for finding types or registered serializations and returning the appropriate serialization to be used in statement preparation
 */
public class JDBCDataTypeFactory {
	
	private final DataTypeFactory datatypeFactory;
		
	// Holder class - singleton newInstance is created on the first call to the getInstance()
	private static class JDBCDataTypeFactoryInit {
	    public static final JDBCDataTypeFactory instance = new JDBCDataTypeFactory();
	}
	
	/**
	 * Keeps deserialization from producing a second instance; the held factory is always the one
	 * from the holder class.
	 */
	private JDBCDataTypeFactory readResolve() {
    	return JDBCDataTypeFactoryInit.instance;
    }
	
	/**
	 * Constructor
	 */
	private JDBCDataTypeFactory() {
		// All lookups delegate to this local DataTypeFactory; this class only adapts JDBC metadata
		// to it.
		datatypeFactory = DataTypeFactory.getLocalInstance(); 
	}
	
	/**
	 * 
	 * @return the instance
	 */
	public static JDBCDataTypeFactory getInstance() {
		
		return JDBCDataTypeFactoryInit.instance;
	}
	
	/**
	 * 
	 * @param conn
	 */
	public void release(Connection conn) {		
		// Lets the underlying factory drop whatever it holds for this connection.
		datatypeFactory.release(conn);
	}
	
    /**
	 * 
     * @param connection
     * @param typeMetaData
     * @return the data type
     */
	public DataType getDataType(final Connection connection, TypeMetadata typeMetaData) {
		return datatypeFactory.getDataType(connection, typeMetaData);
	}
	
    /**
	 * 
     * @param connection
     * @param metadata
     * @param column
     * @return the data type
     */
	public DataType getDataType(Connection connection, ResultSetMetaData metadata, int column) {
		// Column indexes follow ResultSetMetaData, so they start at 1.
		return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(metadata, column));
	}             	

    /**
	 * 
     * @param connection
     * @param dataType
     * @return the data type
     */
	public DataType getDataType(Connection connection, String dataType) {
		return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(connection, dataType));
	}             	

    /**
     * @param attributeMap
     * @return the type metadata
     */
	public TypeMetadata getTypeMetadata(Map<Attribute, Object> attributeMap) {
		return datatypeFactory.getTypeMetadata(attributeMap); 
	}
	
    /**
     * @param connection
     * @param typeName
     * @return the type metadata
     */
	public TypeMetadata getTypeMetadata(Connection connection, String typeName) {
		return datatypeFactory.getTypeMetadata(connection, typeName); 
	}
	
    /**
     * @param stmtclass
     * @param connectionProvider
     * @return the bind context
     */
	public BindContext getBindContext(Class<? extends OraclePreparedStatement> stmtclass, DataTypeConnectionProvider connectionProvider) {
		return datatypeFactory.getBindContext(stmtclass, connectionProvider);
	}
	
    /**
     * @param name
     * @param dataType
     * @param mode
     * @return the data parameter
     */
	public DataParameter getDataParameter(String name, DataType dataType, BindingMode mode) {
		return datatypeFactory.getDataParameter(name, dataType, mode);
	}	
	
	
	/**
	 * Get type Class from constants used in the framework and register serialization
	 * 
	 * @param conn
	 * @param identifierBuilder
	 * @param rs
	 * @throws SQLException 
	 */
	public void applyColumnDataType(Connection conn, DataIdentifier.Builder identifierBuilder, ResultSet rs) throws SQLException {
		String datatype = rs.getString("data_type");
		String  dataTypeOwner = rs.getString("data_type_owner");
		String   dataTypeCode = rs.getString("typecode");
		Integer dataPrecision = getIntegerResult(rs,"data_precision");
		Integer dataScale  = getIntegerResult(rs,"data_scale");
		Integer dataCharLength = getIntegerResult(rs,"char_length");		
		String dataCharUsed = rs.getString("char_used");	
		// A non-null owner means a user-defined type, so the JDBC class mapping is skipped and
		// String stands in until a serialization is found below.
		Class<?> type = dataTypeOwner==null?JDBCType.javaType(datatype):String.class;
		DataType dt = null;
		if (dataTypeOwner == null && type != null && isBindableType(type)) {
				// Only InputStream (LONG-style) columns look up a DataType here; every other
				// bindable built-in keeps its plain Java class.
				if (type== InputStream.class) {
					// if long then there is no metadata in the query
					// see if we can lift a metadata serialization
					// so that it can be used in setObject
					dt = getDataType(conn, datatype);
				}
		} else {
			// look for an appropriate serialization
			try{
				String _data_type=datatype; 
				if ("COLLECTION".equals(dataTypeCode)) {
					_data_type = "VARRAY";
				} else if ("OBJECT".equals(dataTypeCode)) {
					_data_type = "STRUCT";
				}
				
	        	// create metadata
	        	HashMap<Attribute, Object>  attributes = new HashMap<Attribute, Object>();
	        	addAttribute(attributes, Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(_data_type));
	        	addAttribute(attributes, Attribute.DATA_PRECISION, dataPrecision);
	        	addAttribute(attributes, Attribute.DATA_SCALE, dataScale);
	        	// Reference comparison is intended: _data_type is a different object only when it
	        	// was replaced by VARRAY or STRUCT, so owner and name are recorded only for
	        	// collection and object types.
	        	if(_data_type!=datatype) {
	        		addAttribute(attributes, Attribute.TYPE_OWNER, dataTypeOwner);
	        		addAttribute(attributes, Attribute.TYPE_NAME, datatype);
	        	}
	        	
	        	// A char length of zero is treated as absent, so CHAR_USED is only ever set
	        	// together with a non-zero CHAR_LENGTH.
	        	if(dataCharLength!=null && dataCharLength!=0) {
        			addAttribute(attributes, Attribute.CHAR_LENGTH, dataCharLength);
        			addAttribute(attributes, Attribute.CHAR_USED, dataCharUsed);
				}
	        	TypeMetadata typeMetadata = getTypeMetadata(attributes);
	        	// lookup final DataType
	        	if (typeMetadata != null) {
	        		dt = getDataType(conn, typeMetadata); 
	        	}
			}catch(Exception e) {}
		}
		// A resolved DataType always wins over the plain Java class.
		if(dt!=null) type = null;
		if (type != null || dt != null) {
			if (dt != null) {
                identifierBuilder.type(dt);
			} else {
				identifierBuilder.type(type);
            }
		} else {
			// Reached when neither a class nor a DataType was found, e.g. an unknown built-in type
			// name; the message is the raw data_type value.
			throw new IllegalArgumentException(datatype);
		}
	} 
	
	
	public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argMetadata) {
		return argMetadata.extractTypeMetadata(datatypeFactory);
	}
	
	public Set<String> getSupportedTypes(Class <? extends Connection> connectionClass) {
		return datatypeFactory.getSupportedTypes(connectionClass);
	}

	/**
	 * Adds the attribute to the map only when the value is not null
	 * @param attributes
	 * @param attributeEnum
	 * @param value
	 */
	private static void addAttribute(HashMap<Attribute, Object> attributes, Attribute attributeEnum, Object value) {
    	// Null values are skipped so that absent columns leave the attribute unset instead of
    	// mapping it to null.
    	if (value != null) attributes.put(attributeEnum, value);
    }

	private boolean isBindableType(Class<?> type) {
        try {
			// sqlType signals an unsupported class only by throwing IllegalArgumentException; that
			// exception is turned into false.
			BindableBase.sqlType(type);
		} catch(IllegalArgumentException e) {
			return false;
		}
        return true;
	}	
	
    private static Integer getIntegerResult(ResultSet rset, String name) throws SQLException {
        // getInt returns 0 for SQL NULL, so getObject is checked first to keep NULL distinct from
        // 0.
        return rset.getObject(name) != null ? Integer.valueOf(rset.getInt(name)): null;
    }

}
