/*
 * Loads one REST handler's definition from the ORDS catalog views and turns it into
 * ResourceGeneratorMetadata. A single query joins module, template and handler rows for a
 * published module, and returns the handler's parameters as a nested cursor and its source as a
 * CLOB. The etag type becomes null, "" or the etag query text, the three cases
 * ModulesDispatcherDelegate branches on. SQL failures are mapped by JDBCServletResponseExceptions
 * and I/O failures become InternalServerException.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

@Provides
public class JDBCModuleResources implements JDBCResource 
{
  /**
   * The statement definition is built once in the constructor with a single BigDecimal parameter
   * named "id", matching :id in the SQL.
   */
  private final Statement chosenHandler;
  private final Connection conn;
  private final JDBCStatements jdbc;
  
  // Looks up a published handler by id, with its parameters and source
  private static final String CHOSEN_HANDLER = 
      "select nvl(h.items_per_page,m.items_per_page) items_per_page, t.etag_type, t.etag_query, h.source_type, m.origins_allowed,"
      + " cursor(select p.name,"
      + " p.bind_variable_name,"
      + " p.source_type,"
      + "p.access_method,"
      + " p.param_type"
      + " from user_ords_parameters p"
      + " where p.handler_id = h.id)"
      + " parameters,"
      + " h.source"
      + " from user_ords_modules m,"
      + " user_ords_templates t,"
      + " user_ords_handlers h"
      + " where m.status = 'PUBLISHED'"
      + " and t.id = h.template_id"
      + " and m.id = t.module_id"
      + " and h.id = :id";
  
  @Inject
  public JDBCModuleResources (@Named("ords") Connection conn, JDBCStatements jdbc,
    Statements stmts)
  {
    this.conn = conn;
    this.jdbc = jdbc;
    this.chosenHandler = 
      stmts.query()
        .append(CHOSEN_HANDLER).parameter("id", BigDecimal.class).build();
  }
 
  @Override
  public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
    try
    {
      return handlerMetadata(chosen);
    }
    catch ( SQLException e )
    {
      // handle converts the SQLException into a runtime exception, which is thrown here.
      throw JDBCServletResponseExceptions.handle(e);
    }
    catch ( IOException e )
    {
      throw new InternalServerException(e);
    }
  }

  private ResourceGeneratorMetadata handlerMetadata(JDBCChosenResource hndlr)
    throws SQLException, IOException
  {
    RoutePattern pattern = hndlr.pattern();
    Number handlerId = hndlr.id();
    PaginationMetadata pagination = hndlr.pagination();
    boolean editable = hndlr.editable();

    BindableQuery query = null;
    ResultSet rs = null;
    try
    {
      // The map key "id" must match the parameter name declared in the constructor for the value
      // to bind.
      Map<String, Object> parameters =
        Immutables.maps().builder().add("id", handlerId).build();
      query = jdbc.query(conn, chosenHandler);
      query.bind(parameters);
      rs = query.executeQuery();
      // No row means the id is unknown or its module is not PUBLISHED; only the first row is read.
      if (!rs.next())
      {
        throw new ResourceHandlerNotFoundException(pattern, handlerId);
      }
      ResourceGeneratorMetadata metadata =
        buildMetadata(pattern, editable, pagination, rs);
      return metadata;
    }
    finally
    {
      // Closes the result set and the query whether the lookup succeeded or threw.
      Closeables.close(rs, query);
    }
  }

  private ResourceGeneratorMetadata buildMetadata(RoutePattern pattern,
    boolean editable, PaginationMetadata pagination, ResultSet rs)
    throws SQLException, IOException
  {
    ResourceGeneratorMetadata.Builder builder =
      ResourceGeneratorMetadataImpl.builder();
    builder.pattern(pattern).editable(editable).pagination(pagination);
    Clob source = null;
    try
    {
      String etag = null;
      // HASH gives "", QUERY gives the etag_query text, and any other value, including null,
      // leaves the tag null.
      String etagType = rs.getString("etag_type");
      if ("HASH".equals(etagType))
      {
        etag = "";
      }
      else if ("QUERY".equals(etagType))
      {
        etag = rs.getString("etag_query");
      }
      builder.etag(etag);
      builder.sourceType(rs.getString("source_type"));
      builder.allowedOrigins(
        Text.commaDelimited(rs.getString("origins_allowed")));

      ResultSet params = null;
      try
      {
        // The nested cursor column comes back as a ResultSet; it is closed in the inner finally
        // before the source CLOB is read.
        params = (ResultSet) rs.getObject("parameters");
        while (params.next())
        {
          // Each cursor row adds one parameter, in the order the cursor returns them.
          addParameter(builder, params);
        }
      }
      finally
      {
        Closeables.close(params);
      }
      // Drain the handler source CLOB into text
      source = rs.getClob("source");
      // Reads the whole CLOB into a string so the metadata holds the source after the CLOB is
      // closed in the finally below.
      Reader r = source.getCharacterStream();
      StringBuilder text = new StringBuilder();
      StreamCopy.drain(r, text);
      builder.content(text.toString());
    }
    finally
    {
      Closeables.close(source);
    }
    return builder.build();
  }

  private void addParameter(ResourceGeneratorMetadata.Builder builder,
    ResultSet params)
    throws SQLException
  {
    String name = params.getString("bind_variable_name");
    String aliasing = params.getString("name");
    ResourceGeneratorParameter.Kind kind =
      ResourceGeneratorParameter.Kind.value(params.getString("source_type"));
    ParameterAccess access =
      ParameterAccess.value(params.getString("access_method"));
    String paramType = params.getString("param_type");
    try {
      // Kind.databaseType first tries the type name as a built-in database type;
      // IllegalArgumentException means the name was not recognised.
      builder.add(
          ResourceGeneratorParameterImpl.builder()
            .name(name)
            .aliasing(aliasing)
            .kind(kind)
            .access(access)
            .type( ResourceGeneratorParameter.Kind.databaseType(paramType) )
            .build());
    } catch (IllegalArgumentException e) {
      // user may have specified a user-type or an object name
      // means we have to ask the database whether this type
      // exists and is supported
      try {
        // Falls back to asking the database, over the same connection, whether the named type
        // exists.
        DataType dataType = JDBCDataTypeFactory.getInstance().getDataType(conn, paramType);
        if (dataType != null && dataType.isSupported()) {
          builder.add(
              ResourceGeneratorParameterImpl.builder()
                .name(name)
                .aliasing(aliasing)
                .kind(kind)
                .access(access)
                .type( dataType )
                .build());
        } else {
          // An unknown or unsupported type rethrows the original IllegalArgumentException.
          throw e;
        }
      } catch (Exception ex) {
        // Any lookup failure, including the rethrow just above, surfaces as the first parsing
        // exception, not the lookup error.
        throw e;
      }
    }

  }

}
