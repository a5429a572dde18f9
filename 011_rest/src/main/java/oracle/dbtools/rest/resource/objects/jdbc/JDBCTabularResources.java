/*
 * Builds resource generator metadata for an enabled database object by querying its columns, data
 * types and primary-key membership over the injected connection. The constructor prepares one
 * statement with an "id" parameter. generatorMetadata binds the chosen resource's id, walks the
 * rows in column order, and fills a metadata builder with the object name, aliasing, object type,
 * key fields and columns. For item, delete and update source types, itemParameters then rebuilds
 * the route pattern with key-column parameters, or with a rowid parameter when the object has no
 * primary key. Each lookup is timed under the object metadata timing point.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

/**
 * Provides tabular resource generator metadata for a JDBC
 * connection.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCTabularResources implements JDBCResource {
  
  /**
   * Built once in the constructor from CHOSEN_OBJECT with a single BigDecimal "id" parameter, and
   * reused by every call to generatorMetadata.
   */
  private final Statement chosenObject;
  private final Connection conn;
  private final JDBCStatements jdbc;
  private final ExecutionTimer timer;
  
	/**
	 * Yields one row per column of the enabled object whose id matches :id, ordered by column_id.
	 * Table name, alias and object type repeat on every row. typecode comes from all_types through
	 * an outer join, and is_pk_field is 1 for primary-key columns and 0 otherwise because of the
	 * nvl.
	 */
	private static final String CHOSEN_OBJECT = 
			  "SELECT t.table_name,"
			+ "        o.object_alias ALIASING,"
			+ "        o.type OBJECT_TYPE,"
			+ "        t.column_name,"
			+ "        t.data_type,"
			+ "        t.data_type_owner,"
			+ "        td.typecode,"
			+ "        t.data_precision,"
			+ "        t.data_scale,"
			+ "        t.char_length,"
			+ "        t.char_used,"
			+ "        nvl(ccc.is_pk_field, 0) is_pk_field"
			+ " FROM"
			+ "            user_ords_enabled_objects o INNER"
			+ "      JOIN user_tab_columns          t ON (t.table_name = o.parsing_object)"
			+ " LEFT OUTER JOIN all_types                td ON (td.owner = t.data_type_owner AND td.type_name = t.data_type)"
			+ " LEFT OUTER JOIN ("
			+ "         SELECT cc.table_name    tname,"
			+ "                cc.column_name   cname,"
			+ "                1 is_pk_field"
			+ "         FROM user_cons_columns   cc,"
			+ "              user_constraints     c"
			+ "         WHERE c.constraint_type = 'P'"
			+ "           AND c.constraint_name = cc.constraint_name"
			+ "     )                                   ccc ON (ccc.tname = t.table_name AND ccc.cname = t.column_name)"
			+ " WHERE o.id = :id"
			+ " ORDER BY t.column_id";
 
	/**
	 * Name used for both the route parameter and the generator parameter when rows must be
	 * addressed without a primary key.
	 */
	private static final String ROWID = "rowid";

  
  @Inject
  public JDBCTabularResources(
      @Named("ords") Connection conn,
      JDBCStatements jdbc,
      Statements stmts,
      ExecutionTimers timers) {
    this.conn = conn;
    this.jdbc = jdbc;
    this.chosenObject = stmts.query()
    								  .append(CHOSEN_OBJECT)
    								  .parameter("id", BigDecimal.class)
   	                  .build();
    this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
  }
  
  @Override
  public ResourceGeneratorMetadata generatorMetadata(final JDBCChosenResource chosen) {
    // This source type returns null before the object-generator check, so no query runs for it.
    if(chosen.sourceType().equals("object/execute")) {
      return null;
    }
    if(BuiltInResourceGenerators.isObjectGenerator(chosen.sourceType())) {

      // Timing covers the query and the metadata build, and is stopped in the outer finally even
      // when NotFoundException or a translated SQL error is thrown.
      final ExecutionTiming timing = timer.start();
      try {
        final JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
        final Number objectId = chosen.id();
        
        BindableQuery query = null;
        ResultSet rs = null;
        try {
          final Map<String, Object> parameters = Immutables.maps().builder()
              .add("id", objectId).build();
          query = jdbc.query(conn, chosenObject);
          query.bind(parameters);
          rs = query.executeQuery();
          // An empty result means no enabled object has this id, or it has no columns in
          // user_tab_columns; both are reported as not found.
          if(!rs.next()) {
            throw new NotFoundException();
          }
          JDBCTabularGeneratorMetadata.Builder metadataBuilder = JDBCTabularGeneratorMetadataImpl.builder();
          metadataBuilder.pattern(chosen.pattern());
          metadataBuilder.sourceType(chosen.sourceType());
          metadataBuilder.pagination(chosen.pagination());
          metadataBuilder.editable(chosen.editable());
          metadataBuilder.hasMetadata(true);
          // The cursor already sits on the first row after the check above, so each pass handles
          // the current row first and advances only at the end.
          boolean finished = false;
          String table = null;
          while(!finished) {
            // Object-level values are read from the first row only, since the query repeats them
            // on every row.
            if(table == null) {
              table = rs.getString("table_name");
              final String aliasing = rs.getString("aliasing");
              final String objectType = rs.getString("object_type");
              metadataBuilder.objectName(table);
              metadataBuilder.aliasing(aliasing);
              metadataBuilder.objectType(JDBCObjectType.valueOf(objectType));
            }
            final String name = rs.getString("column_name");
            final int count = rs.getInt("is_pk_field");
            // keyFields is called once for each primary-key column, in column_id order.
            if(count > 0) {
            	metadataBuilder.keyFields(Iterables.iterable(name));
            }
            final JDBCTabularGeneratorMetadata.Column.Builder columnBuilder = 
            		JDBCTabularGeneratorMetadataImpl.columnBuilder().name(name);
            // The factory reads the data type columns of the current row (type, owner, typecode,
            // precision, scale, char length and usage) to set the column's type.
            factory.applyColumnDataType(conn, columnBuilder, rs);
            metadataBuilder.column(columnBuilder.build());
            finished = !rs.next();
          }
          JDBCTabularGeneratorMetadata md = metadataBuilder.build();
          md = itemParameters(md);
          return md;
        } catch(SQLException e) {
          // SQL failures are turned into servlet response exceptions, and the finally below closes
          // the result set and query in either case.
          throw JDBCServletResponseExceptions.handle(e);
        } finally {
          Closeables.close(rs, query);
        }
      } finally {
        timing.stop();
      }
    }
    // Source types that are not object generators get no tabular metadata.
    return null;
  }

  /**
   * Returns the metadata unchanged unless the source type addresses a single row. In that case it
   * returns a modified copy whose pattern is rebuilt with pop followed by the key parameters, and
   * whose generator parameters include one entry per key column.
   */
  private JDBCTabularGeneratorMetadata itemParameters(final JDBCTabularGeneratorMetadata metadata) {
  	boolean needsParameters = false;
  	switch(metadata.sourceType()) {
  	case "object/item":
  	case "object/action;type=delete":
  	case "object/action;type=update":
  		needsParameters = true;
  		break;
  	default:
  		needsParameters = false;
  	}
  	if(needsParameters) {
  		final JDBCTabularGeneratorMetadata.Builder builder = metadata.modify();
  		final RoutePattern idPattern = metadata.pattern();
  		final RoutePattern.Builder itemPattern = idPattern.modify().pop();
  		// Objects without a primary key are addressed by rowid, typed as java.sql.RowId.
  		if(metadata.keyFields().isEmpty()) {
  			itemPattern.parameter(ROWID);
  			builder.add(ResourceGeneratorParameterImpl.builder().name(ROWID).type(RowId.class).build());
  		} else {
  			// For example, key columns DEPTNO and EMPNO add two generator parameters, each
  			// carrying the column's name, aliasing and type, and one unnamed pattern parameter
  			// listing both names in keyColumns order.
  			final List<String> keyParameters = new ArrayList<String>(metadata.keyFields().size());
  			for(final JDBCTabularGeneratorMetadata.Column column : metadata.keyColumns()) {
  				builder.add(ResourceGeneratorParameterImpl.builder().name(column.name()).aliasing(column.aliasing()).type(column.type()).build());
  				keyParameters.add(column.name());
  			}
  			itemPattern.parameter(null, keyParameters);
  		}
  		builder.pattern(itemPattern.build());
  		return builder.build();
  	}
  	// Collection and other source types keep the pattern and parameters as they are.
  	return metadata;
  }
}
