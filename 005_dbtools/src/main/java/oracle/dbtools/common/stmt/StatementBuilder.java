package oracle.dbtools.common.stmt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.raptor.datatypes.DataType;

public class StatementBuilder implements Statement.Builder {

  private StatementBuilder(Statement.Builder delegate ) {
    if (delegate == null)
      throw new NullPointerException();
    this.delegate = delegate;
  }

  @Override
  public Statement.Builder append(char ch) {
    delegate.append(ch);
    return this;
  }

  @Override
  public StatementBuilder append(CharSequence text) {
    delegate.append(text);
    return this;
  }

  @Override
  public Statement.Builder append(CharSequence text, int start, int end) {
    delegate.append(text, start, end);
    return this;
  }

  @Override
  public Statement build() {
    return delegate.build();
  }

  @Override
  public Statement.Builder content(CharSequence text) {
    delegate.content(text);
    return this;
  }

  @Override
  public Statement.Builder generatedColumns(Iterable<String> columns) {
    return delegate.generatedColumns(columns);
  }

  @Override
  public StatementBuilder generatedColumns(String... columns) {
    delegate.generatedColumns(columns);
    return this;
  }

  @Override
  public StatementBuilder parameter(String name) {
    return parameter(name, String.class);
  }

  @Override
  public StatementBuilder parameter(String name, Class<?> type) {
    return parameter(name, type, ParameterAccess.IN);
  }

  @Override
  public StatementBuilder parameter(String name, Class<?> logicaltype, Class<?> physicaltype) {
    return parameter(name, logicaltype, physicaltype, ParameterAccess.IN);
  }

  @Override
  public StatementBuilder parameter(String name, DataType datatype) {
    return parameter(name, datatype, ParameterAccess.IN);
  }

  @Override
  public StatementBuilder parameter(String name, Class<?> type, ParameterAccess access) {
    delegate.parameter(name, type, access);
    return this;
  }

  @Override
  public StatementBuilder parameter(String name, Class<?> logicaltype, Class<?> physicaltype, ParameterAccess access) {
    delegate.parameter(name, logicaltype, physicaltype, access);
    return this;
  }

  @Override
  public StatementBuilder parameter(String name, DataType datatype, ParameterAccess access) {
    delegate.parameter(name, datatype, access);
    return this;
  }

  @Override
  public StatementBuilder parameter(String name, Statement.Parameter parameter) {
    delegate.parameter(name, parameter);
    return this;
  }

  @Override
  public Statement.Builder parameters(Iterable<? extends Statement.Parameter> parameters) {
    return delegate.parameters(parameters);
  }

  @Override
  public Statement.Builder prepend(CharSequence text) {
    delegate.prepend(text);
    return this;
  }

  @Override
  public String toString() {
    return delegate.toString();
  }

  @Override
  public Statement.Type type() {
    return delegate.type();
  }

  private final Statement.Builder delegate;

  /**
   * Creates a builder for a call statement.
   * 
   * @return statement model
   */
  public static StatementBuilder call() { return new StatementBuilder(PROVIDER.call()); }

  /**
   * Returns encoded statement text: each parameter is replaced by a comment holding its access and name, followed by
   * a {@code ?} placeholder.
   * 
   * @param stmt
   *          the statement to encode
   * @return encoded statement text.
   */
  public static String encode(Statement stmt) {
    Map<String, String> vars = encodeParams(stmt);
    StatementTemplate t = new StatementTemplate(stmt.text());
    return t.encode(vars);
  }

  /**
   * Removes the parameter comments written by {@link #encode(Statement)}.
   * 
   * @param text
   *          the text to clean
   * @return the text without parameter comments
   */
  public static String removeComments(String text){
    if (text!=null)
    	return text.replaceAll("/\\*(in|out|inout):([^\u0000]+?)\\*/", "");
    return text;
  }

  /**
   * Creates a builder for a query statement.
   * 
   * @return statement model
   */
  public static StatementBuilder query() { return new StatementBuilder(PROVIDER.query()); }

  /**
   * Creates a query statement using provided {@code text}.
   * 
   * @param text
   *          the query text
   * @param params
   *          names of the parameters
   */
  public static Statement query(String text, String...params) {
    StatementBuilder b = query()
      .append(text);
    for(String param : params) b.parameter(param);
    return b.build();
  }
  
  /*
   * Maps each parameter name to its encoded comment and placeholder.
   */
  private static Map<String,String> encodeParams(Statement stmt) {
    Map<String,String> vars = new LinkedHashMap<>();
    for ( String name : stmt ) {
      Statement.Parameter p = stmt.parameter(name);
      vars.put(name, encodeParameterAsComment(p,name));
    }
    return vars;
  }
  
  /**
   * Generates a comment holding the access and the escaped name of a parameter, followed by a placeholder.
   * 
   * @param parameter
   *          the parameter
   * @param name
   *          the name of the parameter
   * @return the encoded parameter
   */
  static String encodeParameterAsComment(Statement.Parameter parameter, String name) {
    StringBuilder b = new StringBuilder();
    b.append("/*")
      .append(parameter.access())
      .append(":")
      .append(escapeForComment(name))
      .append("*/?");
    return b.toString();
  }

  /*
   * Decodes the parameter from a comment written by encodeParameterAsComment, or returns null if the comment is not
   * a parameter comment.
   */
  static Statement.Parameter decodeNameFromComment(CharSequence text) {
    Matcher m = PARAM_PATTERN.matcher(text);
    if ( m.matches() ) {
      return StatementParameter.builder()
          .name(unescapeForComment(m.group(2)))
          .access(ParameterAccess.value(m.group(1)))
          .build();
    }
    return null;
  }
  
  /**
   * Returns true if the text starts with a placeholder, ignoring leading white space.
   */
  static boolean startsWithPlaceholder(CharSequence text) {
    Matcher m = PLACEHOLDER_PATTERN.matcher(text);
    return m.find();
  }

  /**
   * Returns true if the text ends with a colon that is not escaped by a backslash.
   */
  static boolean endsWithBindToken(CharSequence text) {
    Matcher m = BIND_TOKEN_PATTERN.matcher(text);
    return m.find() && m.group(1).length()%2 == 0;
  }

  // Escapes backslashes, asterisks and slashes so the text can go in a comment
  static String escapeForComment(String text) {
    if (text!=null)
      return text.replaceAll("([\\\\*/])", "\\\\$1");
    return text;
  }

  // Reverses escapeForComment
  static String unescapeForComment(String text) {
    if (text!=null)
      return text.replaceAll("([\\\\])([\\\\*/])", "$2");
    return text;
  }

  private static final oracle.dbtools.common.stmt.Statements PROVIDER = new StatementsProvider(new LegacyLoggingAdaptor(Log.get(StatementBuilder.class)));
  private static final Pattern PARAM_PATTERN = Pattern.compile("^/\\*(in|out|inout):([^\u0000]+?)\\*/$");
  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("^\\p{Space}*[?]");
  private static final Pattern BIND_TOKEN_PATTERN = Pattern.compile("([\\\\]*)(:)$");

}
