/*
 * Assembles one PL/SQL anonymous block, "begin ... end;", from fixed fragments loaded as classpath
 * resources, selected by Builder flags: CGI environment init, HTP init, the APEX patch check, an
 * optional pre-hook call and page rendering. Fragments always appear in that order, and each
 * fragment's declared parameters are merged into the combined statement. The Builder couples its
 * flags: turning on CGI init turns on HTP init and the reverse, and a pre-hook forces both on and
 * turns off the patch check. After build, call prepares the block on a connection, and parameters
 * supplies the request-header input binds.
 */
package oracle.dbtools.rest.owa;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.IOStreamsProvider;

/**
 * The web agent (PL/SQL) responsible for handling a request, depending
 * on what features are enabled. 
 * 
 */
public class OracleWebAgentCall
{
  /**
   * The block is built once here and reused for every call, so one instance serves many requests
   * without rebuilding the text.
   */
  private OracleWebAgentCall(final JDBCStatements jdbc, final boolean initCGIEnvironment,
    final boolean initHTP, final boolean checkForApexPatch, 
    final String preHook, final boolean renderResponse) {
    this.jdbc = jdbc;
    this.stmt = buildStatement(
      initCGIEnvironment, initHTP, checkForApexPatch, preHook, renderResponse);
  }

  public BindableCall call(final Connection conn) throws SQLException {
    // Only prepares the block on this connection; the caller binds, executes and closes the
    // returned call, as both callers in this package do with try-with-resources.
    final BindableCall bound = jdbc.call(conn, stmt);
    return bound;
  }
  
  @Override
  public String toString() {
    // Yields the generated PL/SQL text, which makes a built instance readable in logs.
    return stmt.text();
  }
  
  Map<String,Object> parameters(final HttpServletRequest request, final String schemaName) {
    
    // builds a set of parameters for binding to the CallableStatement. Since
    // there are many conventional parameters available, and only a few are
    // used for any given callable statement, the parameters argument
    // contains a key-value list of parameters that are applied.
    final Map<String,Object> parameters = new LinkedHashMap<>();
    
    // Within this class only INIT_STMT declares header_names, so the header binds are computed
    // only when CGI init was enabled; otherwise the map is empty and nothing is bound.
    if (stmt.usesParameter(HEADER_NAMES_PARAMETER)) {
      // The schema name and the legacy-header setting decide how OWAHeaders turns the request
      // headers into a count plus parallel name and value arrays.
      final OWAHeaders headers = new OWAHeaders(schemaName, LegacyHeaders.legacyHeaders(request));
      final OWA.Headers hdrs = headers.getHeaders(request);
      // The count goes in separately from the arrays to match the Integer num_headers IN parameter
      // declared on INIT_STMT.
      parameters.put(_NUM_HEADERS_PARAMETER, hdrs.getSize());
      parameters.put(HEADER_NAMES_PARAMETER, hdrs.getNames());
      parameters.put(HEADER_VALUES_PARAMETER, hdrs.getValues());
    }
    
    return parameters;
  }
  
  Statement statement() {
    return stmt;
  }
  
  private Statement buildStatement(final boolean initCGIEnvironment, final boolean initHTP,
    final boolean checkForApexPatch, final String preHook, final boolean renderResponse) {
    
    // Fragments are appended in this fixed order, which is their execution order inside the block,
    // so the environment and HTP setup precede the pre-hook and the page fetch.
    final Statement.Builder b = StatementBuilder.call().append("begin");
    
    if (initCGIEnvironment)
      append(b, INIT_STMT);
      
    if (initHTP)
      append(b, HTP_INIT);
    
    if (checkForApexPatch)
      append(b, APEX_PATCHING); 
    
    if (preHook != null)
      appendPreHook(b, preHook);
    
    if (renderResponse)
      append(b, GET_PAGE);
    
    // Each fragment is trimmed when loaded and appended without a trailing newline, so this check
    // puts "end;" on its own line; with only renderResponse set, the text is "begin", "\n ", the
    // get_page text, "\n", then "end;\n".
    if (!b.toString().endsWith("\n")) 
      b.append("\n");
    
    b.append("end;\n");
    return b.build();
  }
  
  /** 
   * Use to invoke an anonymous block containing any PL/SQL 
   * calls you wish to make. 
   * 
   */
  public static Builder builder(final JDBCStatements jdbc) {
    return new Builder(jdbc);
  }
  
  /**
   * Runs from static initializers, so a missing resource or a read failure surfaces as a
   * class-initialization error. Trimming strips surrounding whitespace so that append alone
   * controls line breaks between fragments.
   */
  static String load(final String resourceName) {
    
    // Loads a resource and yields its trimmed contents.
    try (final InputStream stream = OracleWebAgentCall.class.getResourceAsStream(resourceName)) { 
      if (null == stream)
        throw new IllegalStateException();

      return IOStreamsProvider.getInstance().asString(stream).trim();
    } catch (final IOException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Starting each fragment with a newline and a space keeps it from running into the end of the
   * previous one. Iterating a statement yields its parameter names, and each parameter is copied
   * into the builder under the same name so the combined block can bind them all.
   */
  private static Statement.Builder append(final Statement.Builder b, final Statement statement) {
    
    Objects.requireNonNull(b); Objects.requireNonNull(statement);
    
    // append the SQL text of the statement, paying special attention to 
    // newlines to make sure the statements are not integrated in undesired
    // ways.
    final String text = statement.text();
    b.append("\n "); b.append(text);
    
    // merge 
    for (final String parameterName : statement) {
      final Statement.Parameter parameter = statement.parameter(parameterName);
      b.parameter(parameterName, parameter);
    }
    
    return b;
  }

  /**
   * The configured name is enquoted as an identifier before it replaces every placeholder in the
   * template. The three OUT parameters are declared here in Java because the loaded template
   * carries only text.
   */
  private static void appendPreHook(final Statement.Builder b, final String preHook) {
    
    Objects.requireNonNull(b); Objects.requireNonNull(preHook);
    
    // Inserts the pre-hook function into the main anonymous block.
    final String quotedIdentifier = OracleIdentifiers.getInstance().enquoteName(preHook);
    final String text = PRE_HOOK_TEMPLATE.replace(PRE_HOOK_PLACEHOLDER, quotedIdentifier);
    final Statement.Builder stmt = callableStatement(text);
    stmt.parameter(CONTINUE_PARAMETER, String.class, ParameterAccess.OUT);
    stmt.parameter(USER_IDENTITY_PARAMETER, String.class, ParameterAccess.OUT);
    stmt.parameter(USER_ROLES_PARAMETER, String.class, ParameterAccess.OUT);
    
    append(b, stmt.build());
  }
  
  private static Statement.Builder callableStatement(final String text) {
    return StatementBuilder.call().append(text);
  }
  
  private static Statement.Builder statement(final String resourceName) {
    final String text = load(resourceName);
    return callableStatement(text);
  }
  
  /**
   * All flags start false and preHook null, so build with no setters produces a block holding only
   * begin and end.
   */
  public static class Builder
  {
    Builder(final JDBCStatements jdbc) {
      this.jdbc = jdbc;
    }

    public OracleWebAgentCall build() {
      
      return new OracleWebAgentCall(
        jdbc, initCGIEnvironment, initHTP, checkForApexPatch, preHook, renderResponse);
    }
    
    public Builder checkForApexPatching(final boolean checkForApexPatching) {
      this.checkForApexPatch = checkForApexPatching;
      return this;
    }
    
    /**
     * Controls whether the user environment is initialized prior
     * to any procedures being run that require it (APEX).
     */
    public Builder initCGIEnvironment(final boolean initCGIEnvironment) {
      // The field is assigned before initHTP(true) runs, so initHTP sees CGI init already set and
      // does not call back; turning this off leaves initHTP unchanged.
      this.initCGIEnvironment = initCGIEnvironment;
      
      if (initCGIEnvironment)
        initHTP(true);
      
      return this;
    }
    
    public Builder initHTP(final boolean initHTP) {
      this.initHTP = initHTP;
      
      // Setting the field first stops the mutual calls after one step; initHTP(false) never turns
      // CGI init off.
      if (initHTP && !initCGIEnvironment)
        initCGIEnvironment(true);
      
      return this;
    }
    
    public Builder jdbc(final JDBCStatements jdbc) {
      this.jdbc = jdbc;
      return this;
    }
    
    public Builder preHook(final String preHook) {
      
      // A non-null pre-hook forces CGI and HTP init on and the patch check off, but build reads
      // the flags only at the end, so a later checkForApexPatching(true) re-enables the check.
      // Passing null afterwards leaves the forced flags as they are.
      if (preHook != null) {
        initCGIEnvironment(true);
        initHTP(true);
        checkForApexPatching(false);
      }
      
      this.preHook = preHook;
      return this;
    }
    
    public Builder renderResponse(final boolean renderResponse) {
      this.renderResponse = renderResponse;
      return this;
    }
    
    private boolean checkForApexPatch = false;
    private boolean initCGIEnvironment = false;
    private boolean initHTP;
    private JDBCStatements jdbc;
    private String preHook;
    private boolean renderResponse = false;
  }
  
  // Output parameters of the pre-hook block.
  static final String CONTINUE_PARAMETER = "continue";
  
  static final String USER_IDENTITY_PARAMETER = "user_identity";
  
  static final String USER_ROLES_PARAMETER = "user_roles";
  
  /**
   * OracleWebAgentResponse reads the GET_PAGE outputs by the literal names "text", "lob",
   * "is_file" and "doc_info", so these values must stay in step with it.
   */
  private static final String _DOC_INFO_PARAMETER = "doc_info";
  private static final String _IS_FILE_PARAMETER = "is_file";
  
  // Support to BLOBs and CLOBs.
  private static final String _LOB_PARAMETER = "lob";
  
  // Parameter names for `init_cgi_env`.
  private static final String _NUM_HEADERS_PARAMETER = "num_headers";
  
  // Output of the APEX patching check.
  private static final String _PATCH_PARAMETER = "patch";
  
  // The body of the response.
  private static final String _TEXT_PARAMETER = "text";
  
  private final JDBCStatements jdbc;
  private final transient Statement stmt;
  /**
   * Static statements are built at class initialization in textual order; every name they use is a
   * compile-time constant, so the declaration order below does not matter.
   */
  private static final Statement APEX_PATCHING = statement("apex_patching.sql")
    .parameter(_PATCH_PARAMETER, String.class, ParameterAccess.OUT).build();
  /**
   * lob is declared as a Reader, and OracleWebAgentResponse turns it back into a byte stream.
   */
  private static final Statement GET_PAGE = statement("get_page.sql")
    .parameter(_TEXT_PARAMETER, String.class, ParameterAccess.OUT)
    .parameter(_LOB_PARAMETER, Reader.class, ParameterAccess.OUT)
    .parameter(_IS_FILE_PARAMETER, String.class, ParameterAccess.OUT)
    .parameter(_DOC_INFO_PARAMETER, String.class, ParameterAccess.OUT)
    .build();
  private static final String HEADER_NAMES_PARAMETER = "header_names";
  private static final String HEADER_VALUES_PARAMETER = "header_values"; 
  private static final Statement HTP_INIT = statement("htp_init.sql").build();
  private static final Statement INIT_STMT = statement("init_cgi_env.sql")
    .parameter(_NUM_HEADERS_PARAMETER, Integer.class, ParameterAccess.IN) 
    .parameter(HEADER_NAMES_PARAMETER, String[].class, ParameterAccess.IN)
    .parameter(HEADER_VALUES_PARAMETER, String[].class, ParameterAccess.IN)
    .build();
  private static final String PRE_HOOK_PLACEHOLDER = "%%PRE_HOOK%%";
  /**
   * Loaded eagerly, so a missing pre_hook.sql fails class loading even when no pre-hook is
   * configured.
   */
  private static final String PRE_HOOK_TEMPLATE = load("pre_hook.sql");
}
