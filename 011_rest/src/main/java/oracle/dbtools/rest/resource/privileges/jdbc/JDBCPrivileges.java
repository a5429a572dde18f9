/*
 * Serves a REST resource for OAuth scope privileges over one injected database connection. GET on
 * the collection hands a fixed query to a resource generator, while GET on an item reads one
 * privilege row with three nested cursors and streams it as a JSON object. POST, PUT and DELETE
 * read the path id or JSON body, bind them to PL/SQL calls on ords_services that are built once in
 * the constructor, and then commit or roll back the shared connection. The rollback happens
 * whenever the call did not finish, because a success flag is set only after execute returns.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

@Provides
@Dispatches({
// The collection template handles listing and creation, and the item template handles reading,
// replacing and deleting one privilege. The :id segment of the item template is the one that id()
// parses.
@PathTemplate(name="collection", value="/oauth2/scopes/", methods={"GET", "POST"}), 
@PathTemplate(name="item", value="/oauth2/scopes/:id", methods={"GET", "PUT", "DELETE"})})
@Accepts({"application/vnd.oracle.apex.oauth.scope+json", "application/json"})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class JDBCPrivileges
  extends HttpServlet
{
  // Every statement is built once here and reused on each request. The parameter names declared on
  // each call must match the keys that the handlers put into their bind maps.
  @Inject
  JDBCPrivileges(PathTemplates pathTemplates, ResourceGenerators generators, @Named("ords") Connection conn, JSONStreams json, JSONObjects jsonObjects, JDBCStatements jdbc, Statements stmts)
  {
    this.pathTemplates = pathTemplates;
    // The aliases name the output fields $self and title. That title name matches the "title" key
    // that POST and PUT read back as the label.
    this.collectionMetadata = generators.builder().content("select id \"$self\", name, label \"title\", description from user_ords_privileges order by name").build();
    
    this.conn = conn;
    this.generators = generators;
    this.json = json;
    this.jsonObjects = jsonObjects;
    this.jdbc = jdbc;
    


    // The anonymous block copies the three array binds into owa.vc_arr locals before calling
    // create_privilege. It hands the generated key back through the OUT parameter :id, declared as
    // BigDecimal, which doPost reads from the map that execute returns.
    this.createPrivilege = stmts.call().append("declare\n l_id number;\n l_modules owa.vc_arr;\n l_roles owa.vc_arr;\n l_patterns owa.vc_arr;\nbegin\n l_modules := :modules;\n l_roles := :roles;\n l_patterns := :patterns;\n l_id := ords_services.create_privilege(p_name => :name, p_label => :label, p_description => :description, p_roles => l_roles, p_modules => l_modules, p_patterns => l_patterns);\n :id := l_id;\nend;\n").parameter("name").parameter("label").parameter("description").parameter("roles", String[].class).parameter("modules", String[].class).parameter("patterns", String[].class).parameter("id", java.math.BigDecimal.class, ParameterAccess.OUT).build();
    
 
    // Unlike the create block, the arrays are passed straight to update_privilege. An array
    // missing from the request body is still bound, as an empty array from getStringArray.
    this.updatePrivilege = stmts.call().append("begin ords_services.update_privilege(p_id => :id, p_name => :name, p_label => :label, p_description => :description, p_roles => :roles, p_modules => :modules, p_patterns => :patterns); end;").parameter("id", java.math.BigDecimal.class).parameter("name").parameter("label").parameter("description").parameter("roles", String[].class).parameter("modules", String[].class).parameter("patterns", String[].class).build();
    
 
    this.deletePrivilege = stmts.call().append("begin ords_services.delete_privilege(p_id => :id); end;").parameter("id", java.math.BigDecimal.class).build();
  }
  
  // Deletes the privilege named by the path id and answers 204 with no body. Any SQL failure, or a
  // failure of the commit or rollback, is turned into a servlet response error by
  // JDBCServletResponseExceptions.
  protected void doDelete(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    BigDecimal id = id(request);
    BindableCall call = null;
    boolean success = false;
    try
    {
      try
      {
        call = this.jdbc.call(this.conn, this.deletePrivilege);
        Map<String, Object> parameters = new LinkedHashMap();
        parameters.put("id", id);
        call.bind(parameters);
        call.execute();
        // The flag turns true only after execute returns, so any exception thrown by the bind or
        // the call leaves it false and the finally block rolls back.
        success = true;
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      catch (SQLException e)
      {
        throw JDBCServletResponseExceptions.handle(e);
      }
      return;
    }
    finally
    {
      // The call is closed before the transaction is ended on the shared connection.
      Closeables.close(new Object[] {call });
      try
      {
        if (success) {
          this.conn.commit();
        } else {
          this.conn.rollback();
        }
      }
      catch (SQLException e)
      {
        // An exception thrown here, in the finally block, replaces any exception already on its
        // way out of the try block.
        throw JDBCServletResponseExceptions.handle(e);
      }
    }
  }
  
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    PathTemplateMatch matched = this.pathTemplates.matchedTemplate(request);
    // Dispatches on the name of the matched template, so "collection" lists every privilege and
    // "item" returns one.
    switch (matched.name())
    {
    case "collection": 
      getPrivileges(request, response);
      break;
    case "item": 
      getPrivilege(request, response);
    }
  }
  
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    boolean success = false;
    // The body is parsed before the try block, so a failure while reading it happens before any
    // call exists and skips both commit and rollback.
    JSONObject json = (JSONObject)this.jsonObjects.read(request.getReader());
    BindableCall call = null;
    try
    {
      try
      {
        Map<String, Object> parameters = new LinkedHashMap();
        String name = (String)json.get("name");
        // The JSON "title" field feeds the label parameter, mirroring the label-to-title alias
        // used in the GET output.
        String label = (String)json.get("title");
        String description = (String)json.get("description");
        parameters.put("name", name);
        parameters.put("label", label);
        parameters.put("description", description);
        String[] roles = getStringArray("roles", json);
        String[] modules = getStringArray("modules", json);
        String[] patterns = getStringArray("patterns", json);
        parameters.put("roles", roles);
        parameters.put("modules", modules);
        parameters.put("patterns", patterns);
        call = this.jdbc.call(this.conn, this.createPrivilege);
        call.bind(parameters);
        Map<String, Object> results = call.execute();
        // The OUT value comes back under the same "id" name that was declared on the call.
        BigDecimal privilegeId = (BigDecimal)results.get("id");
        success = true;
        // toPlainString keeps the forwarded id free of exponent notation. For example, an id of
        // 1E+2 is sent as "100".
        InternalHeaders.FORWARD.set(response, privilegeId.toPlainString());
        response.setStatus(HttpServletResponse.SC_CREATED);
      }
      catch (SQLException e)
      {
        // Error code 1 becomes a bad request, and every other code falls through to the generic
        // JDBC handler below.
        switch (SQLExceptions.getErrorCode(e))
        {
        // unique constraint violated
        case 1: 
          throw new BadRequestException(e, new Reason[0]);
        }
        throw JDBCServletResponseExceptions.handle(e);
      }
      return;
    }
    finally
    {
      Closeables.close(new Object[] {call });
      try
      {
        if (success) {
          this.conn.commit();
        } else {
          this.conn.rollback();
        }
      }
      catch (SQLException e)
      {
        throw JDBCServletResponseExceptions.handle(e);
      }
    }
  }
  
  protected void doPut(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The path id is parsed before the body is read, so a non-numeric id fails before any JSON is
    // consumed.
    BigDecimal id = id(request);
    boolean success = false;
    JSONObject json = (JSONObject)this.jsonObjects.read(request.getReader());
    BindableCall call = null;
    try
    {
      try
      {
        Map<String, Object> parameters = new LinkedHashMap();
        String name = (String)json.get("name");
        String label = (String)json.get("title");
        String description = (String)json.get("description");
        parameters.put("id", id);
        parameters.put("name", name);
        parameters.put("label", label);
        parameters.put("description", description);
        String[] roles = getStringArray("roles", json);
        String[] modules = getStringArray("modules", json);
        String[] patterns = getStringArray("patterns", json);
        parameters.put("roles", roles);
        parameters.put("modules", modules);
        parameters.put("patterns", patterns);
        call = this.jdbc.call(this.conn, this.updatePrivilege);
        call.bind(parameters);
        call.execute();
        success = true;
        // Forwards using the id from the path, since the update returns no value.
        InternalHeaders.FORWARD.set(response, id.toPlainString());
        response.setStatus(HttpServletResponse.SC_OK);
      }
      catch (SQLException e)
      {
        throw JDBCServletResponseExceptions.handle(e);
      }
      return;
    }
    finally
    {
      Closeables.close(new Object[] {call });
      try
      {
        if (success) {
          this.conn.commit();
        } else {
          this.conn.rollback();
        }
      }
      catch (SQLException e)
      {
        throw JDBCServletResponseExceptions.handle(e);
      }
    }
  }
  
  // Writes the privilege as a JSON object with name, title and description, followed by roles,
  // modules and patterns arrays in that fixed order, whatever order the cursors appear in the
  // select.
  private void getPrivilege(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    BigDecimal id = id(request);
    PreparedStatement ps = null;
    ResultSet rs = null;
    Writer out = null;
    JSONWriter json = null;
    response.setContentType(ContentTypes.JSON.mediaType());
    try
    {
      // Each cursor column yields a nested result set holding that privilege's module names,
      // mapping patterns or role names. The query is filtered on the single bound id.
      ps = this.conn.prepareStatement("select p.*,\ncursor(select pm.module_name name    from user_ords_privilege_modules pm\n                                     where pm.privilege_id = p.id) modules,\ncursor(select pm2.pattern     pattern from user_ords_privilege_mappings pm2\n                                     where pm2.privilege_id = p.id) patterns,\ncursor(select pr.role_name   name    from user_ords_privilege_roles pr\n                                     where pr.privilege_id = p.id) roles\n                                     from user_ords_privileges p\n                                     where p.id = ? order by p.name\n");
      
 
 

      ps.setBigDecimal(1, id);
      rs = ps.executeQuery();
      // When no privilege has this id, nothing is written and the response is a not-found error.
      if (rs.next())
      {
        String name = rs.getString("name");
        String title = rs.getString("label");
        String description = rs.getString("description");
        // The writer is opened only when a row exists, so the not-found branch can still call
        // sendError before any body has been committed.
        out = response.getWriter();
        json = this.json.jsonWriter(out);
        json.startObject();
        json.property("name", name);
        json.property("title", title);
        json.property("description", description);
        ResultSet roles = null;
        try
        {
          json.propertyName("roles");
          json.startArray();
          // The cursor column comes back as an object that is cast to ResultSet. Each nested set
          // is closed in its own finally block, before the next one is opened.
          roles = (ResultSet)rs.getObject("roles");
          while (roles.next())
          {
            String roleName = roles.getString("name");
            json.value(roleName);
          }
          json.endArray();
        }
        finally
        {
          Closeables.close(new Object[] {roles });
        }
        ResultSet modules = null;
        try
        {
          modules = (ResultSet)rs.getObject("modules");
          json.propertyName("modules");
          json.startArray();
          while (modules.next())
          {
            String moduleName = modules.getString("name");
            json.value(moduleName);
          }
          json.endArray();
        }
        finally
        {
          Closeables.close(new Object[] {modules });
        }
        ResultSet patterns = null;
        try
        {
          patterns = (ResultSet)rs.getObject("patterns");
          json.propertyName("patterns");
          json.startArray();
          while (patterns.next())
          {
            // The patterns cursor aliases its column as "pattern", not "name", so it is read by
            // that label.
            String pattern = patterns.getString("pattern");
            json.value(pattern);
          }
          json.endArray();
        }
        finally
        {
          Closeables.close(new Object[] {patterns });
        }
        json.endObject();
      }
      else
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch (SQLException e)
    {
      throw JDBCServletResponseExceptions.handle(e);
    }
    finally
    {
      // Closes the writer chain before the outer result set and statement. Entries left null on
      // the not-found path are passed along with the rest.
      Closeables.close(new Object[] {json, out, rs, ps });
    }
  }
  
  private void getPrivileges(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The "json/query" generator runs the collection query built in the constructor and writes the
    // response itself.
    this.generators.generate("json/query", this.collectionMetadata, request, response);
  }
  
  // Turns a JSON array of strings into a Java array, keeping the order of values(). For example,
  // ["a","b"] gives {"a","b"}, while an absent or empty array gives the shared EMPTY. Each element
  // is cast to String, so a non-string element throws ClassCastException.
  private String[] getStringArray(String name, JSONObject json)
  {
    JSONArray array = (JSONArray)json.get(name);
    if ((array == null) || (array.isEmpty())) {
      return EMPTY;
    }
    String[] elements = new String[array.size()];
    int i = 0;
    for (Object element : array.values())
    {
      elements[i] = ((String)element);
      i++;
    }
    return elements;
  }
  
  // Parses the :id path parameter as a BigDecimal. For example, "42" gives 42, while a non-numeric
  // value throws NumberFormatException from the constructor.
  private BigDecimal id(HttpServletRequest request)
  {
    PathTemplateMatch matched = this.pathTemplates.matchedTemplate(request);
    MultiMap<String, String> params = matched.parameters();
    BigDecimal id = new BigDecimal(params.get("id"));
    return id;
  }
  
  // A zero-length array has no elements to change, so one instance serves every empty result.
  private static final String[] EMPTY = new String[0];
  private static final String PRIVILEGE_QUERY = "select p.*,\ncursor(select pm.module_name name    from user_ords_privilege_modules pm\n                                     where pm.privilege_id = p.id) modules,\ncursor(select pm2.pattern     pattern from user_ords_privilege_mappings pm2\n                                     where pm2.privilege_id = p.id) patterns,\ncursor(select pr.role_name   name    from user_ords_privilege_roles pr\n                                     where pr.privilege_id = p.id) roles\n                                     from user_ords_privileges p\n                                     where p.id = ? order by p.name\n";
  private static final long serialVersionUID = -7889113195252325814L;
  private static final int UNIQUE_CONSTRAINT_VIOLATED = 1;
  private final ResourceGeneratorMetadata collectionMetadata;
  // Injected as the "ords" connection and shared by every handler, so the commit and rollback in
  // the write methods end whatever work is pending on it.
  private final Connection conn;
  // Built once with named parameters and bound per request through jdbc.call, together with the
  // update and delete statements.
  private final Statement createPrivilege;
  private final Statement deletePrivilege;
  private final ResourceGenerators generators;
  private final JDBCStatements jdbc;
  private final JSONStreams json;
  private final JSONObjects jsonObjects;
  private final PathTemplates pathTemplates;
  private final Statement updatePrivilege;
}
