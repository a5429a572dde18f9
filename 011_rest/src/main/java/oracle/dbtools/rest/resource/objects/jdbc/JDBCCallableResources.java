/*
 * Produces generator metadata for resources whose source type is "object/execute" and returns null
 * for every other source type. It first reads the enabled object's owner, name, alias and type for
 * the resource's module id, then fills a callable metadata builder from those values and from the
 * chosen resource. It then loads the program's signature from the database and adds one argument
 * per parameter that has a data type. Both phases run under the OBJECT_METADATA timer, and SQL
 * errors are turned into servlet response exceptions.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

/**
 * Registered for injection with the highest possible priority.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCCallableResources implements JDBCResource {
	
	private final Connection conn;
	
	private final JDBCStatements jdbc;
	
	/**
	 * Query template prepared once in the constructor with a single BigDecimal bind named "id",
	 * then reused for every lookup.
	 */
	private final Statement chosenObject;

	private final ExecutionTimer timer;
	
	/**
	 * The owner is the session's current user, not a column of the view. The WHERE clause selects
	 * at most one enabled object by id.
	 */
	private static final String CHOSEN_OBJECT = "SELECT "
                                                        + "sys_context('USERENV', 'CURRENT_USER') OWNER, "
                                                        + "o.parsing_object OBJECT_NAME, "
                                                        + "o.object_alias ALIASING, "
                                                        + "o.type OBJECT_TYPE "
                                                + "FROM user_ords_enabled_objects o "
                                                + "WHERE o.id = :id";
	
	@Inject
	public JDBCCallableResources(@Named("ords") final Connection conn,
								   final JDBCStatements jdbc,
								   final Statements stmts,
								   final ExecutionTimers timers) {
		this.conn = conn;
		this.jdbc = jdbc;
		
		this.chosenObject = stmts.query()
                .append(CHOSEN_OBJECT)
                    .parameter("id", BigDecimal.class)
                 .build();
		
		// Timer for the object-metadata timing point; each call that handles "object/execute"
		// starts and stops one timing.
		this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
	}
	
	@Override
    public ResourceGeneratorMetadata generatorMetadata(final JDBCChosenResource chosen) {
        if ( chosen.sourceType().equals("object/execute") ) {
            // Timing starts only for this source type, and the outer finally stops it on every
            // path, including exceptions.
            ExecutionTiming timing = timer.start();
            try {
                final Number objectId = chosen.moduleId();
                BindableQuery query = null;
                ResultSet rs = null;
                // Local values shared between the lookup phase and the signature phase; they stay
                // null when their source provides nothing.
                String object_name=null, object_call = null, owner = null;
                Integer overload = null;
                final JDBCCallableGeneratorMetadata.Builder metadata = JDBCCallableGeneratorMetadataImpl.builder();
                try {
                	final Map<String, Object> parameters = Immutables.<String, Object>maps().builder()
    			                 .add("id", objectId)
    		                 .build();
    		        
                	query = this.jdbc.query(conn, this.chosenObject);
                	
                	query.bind(parameters);
    		        
    		        rs = query.executeQuery();
                	
                	// An id with no enabled-object row ends with NotFoundException before any
                	// signature lookup.
                	if ( !rs.next() ) {
                		throw new NotFoundException();
                	}
                	
                    metadata.pattern(chosen.pattern());
                    metadata.sourceType(chosen.sourceType());
                    metadata.pagination(chosen.pagination());
                    metadata.editable(chosen.editable());
                    metadata.hasMetadata(true);
                    
                    // A non-zero resource id selects an overload number, for example id 2 gives
                    // overload 2. Zero leaves the overload null.
                    if (chosen.id().intValue() != 0) overload = chosen.id().intValue();
                    
                    if (chosen.sourceHead() != null) {
                        // The source head is split on literal dots. "PKG.PROC" gives object name
                        // PKG and call PROC, while "PROC" gives only an object name.
                        String[] identifiers = chosen.sourceHead().split("[.]");
                        if (identifiers != null) {
                            if (identifiers.length >= 1) object_name = identifiers[0];
                            if (identifiers.length >= 2) object_call = identifiers[1];
                        }
                    }
                    
                    owner = rs.getString("owner");
                    String aliasing = rs.getString("aliasing");
                    // The object name from the row is used only when the source head supplied
                    // none.
                    if (object_name == null) object_name = rs.getString("object_name");
                    String objectType = rs.getString("object_type");
                    
                    metadata.objectName(object_name);
                    metadata.objectCall(object_call);
                    metadata.aliasing(aliasing);
                    // Enum valueOf throws IllegalArgumentException when the stored type text
                    // matches no JDBCObjectType constant.
                    metadata.objectType(JDBCObjectType.valueOf(objectType));
                    
                  
                } catch(final SQLException e) {
                    throw JDBCServletResponseExceptions.handle(e);
                } finally {
                	// The result set and query are closed before the signature phase, and either
                	// may still be null if an earlier step failed.
                	Closeables.close(rs, query);
                }
                
                try {
                    // Signature metadata is looked up by object name, owner, call name and
                    // overload, any of which may be null.
                    Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = MetadataUtil.getProgMetadata(this.conn,
                        object_name,
                        owner,
                        object_call,
                        overload);
                    
                    // Only a result of exactly one program builds metadata. A null, empty or
                    // larger map falls through to the null return.
                    if ( programs != null && programs.size() == 1 ) {
                        JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
                        for ( Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programs.entrySet() ) {
                            ProgMetadata programMetatdata = programEntry.getValue();
                            SigMetadata sigMetadata = programMetatdata.getSignature(overload);
                            // Positions run from min to max inclusive. If either bound is null, no
                            // arguments are added, but metadata is still built and returned.
                            if (sigMetadata.getMinArgPosition() != null && sigMetadata.getMaxArgPosition() != null) {
                                for (int paramPos = sigMetadata.getMinArgPosition(); paramPos <= sigMetadata.getMaxArgPosition(); paramPos ++ ) {
                                    ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);
                                    NamedValue<TypeMetadata> namedMetadata = factory.extractTypeMetadata(argMetadata);
                                    TypeMetadata typeMetadata = namedMetadata.getValue();
                                    String datatype = typeMetadata.get_data_type();
                                    BindingMode bindingMode = argMetadata.getMode();
                                    String argumentName = namedMetadata.getName();
                                    // the unnamed return value of a function
                                    if ( argumentName == null && bindingMode == BindingMode.RETURN ) argumentName = "~RET";
                                    // Parameters whose type metadata has a null or empty data type
                                    // name are skipped entirely.
                                    if (datatype != null && datatype.length() > 0 ) {
                                        final DataType dt = factory.getDataType(conn, typeMetadata);
                                        final JDBCCallableGeneratorMetadata.Argument.Builder argumentBuilder = JDBCCallableGeneratorMetadataImpl.argumentBuilder()
                                                                                     .name(argumentName)
                                                                                     .access(bindingMode);
                                        // Cursor parameters are typed as java.sql.ResultSet
                                        // instead of carrying the cursor data type.
                                        if ( dt instanceof CURSOR ) {
                                            argumentBuilder.type(java.sql.ResultSet.class);
                                        } else {
                                            argumentBuilder.type(dt);
                                        }
                                        metadata.argument(argumentBuilder.build());
                                    }
                                }
                            }
                        }
                        final JDBCCallableGeneratorMetadata md = metadata.build();
                        return md;
                    }
                    
                } catch(final SQLException e) {
                    throw JDBCServletResponseExceptions.handle(e);
                }
            } finally {
                timing.stop();
            }
        }
        
        // Reached for other source types and when the signature lookup does not yield exactly one
        // program.
        return null;
    }
	
}
