/*
 * Binds the named parameters of a Statement to numbered positions by walking its encoded text, in
 * which each parameter use is a block comment naming the parameter followed by a ? placeholder.
 * Subclasses supply the two positional bind methods: one for parameters without a data type, and
 * one that goes through a BindContext. bind may be called more than once and adds each map to
 * bound. beforeExecute then scans the same text and binds null to each inbound parameter that no
 * map supplied.
 */
package oracle.dbtools.common.stmt;

import static oracle.dbtools.common.stmt.LiteralTextFilter.TokenType.BLOCK_COMMENT;
import static oracle.dbtools.common.stmt.LiteralTextFilter.TokenType.TEXT;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.LiteralTextFilter.TextToken;
import oracle.dbtools.common.stmt.Statement.Parameter;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.jdbc.OraclePreparedStatement;

public abstract class StatementBinder implements Bindable {
  
  protected StatementBinder(Statement stmt) {
    this.stmt = stmt;
  }
  
  @Override
  public Bindable bind(Map<String,?> params) throws SQLException {
    Iterator<TextToken> tokens = new LiteralTextFilter(StatementBuilder.encode(stmt),true);
    // Created lazily, only once a parameter with a data type is bound
    BindContext bindContext = null;
    List<String> bindTokens = new ArrayList<String>();
    int index = 1;
    TextToken priorComment = null;
    while ( tokens.hasNext() ) {
      TextToken token  = tokens.next();
      if ( BLOCK_COMMENT == token.type() ) {
        priorComment = token;
      } else {
        // A placeholder counts only when its comment came directly before it, since any
        // non-comment token in between clears priorComment.
        if ( TEXT == token.type() && priorComment != null ) {
          if (StatementBuilder.startsWithPlaceholder(token.text())) {
            Parameter decodedParameter = StatementBuilder.decodeNameFromComment(priorComment.text());
            if ( decodedParameter != null ) {
              String bindToken = ":"+index;
              // bindTokens holds :1, :2 and so on up to the current position, and the whole list
              // goes to the BindContext before each typed bind.
              bindTokens.add(bindToken);
              Parameter parameter = stmt.parameter(decodedParameter.name());
              // && binds tighter than ||: an outbound parameter is always bound, with null if
              // params lacks it, while an inbound parameter is bound only when params names it; an
              // in-only parameter missing here is left for beforeExecute.
              if ( parameter.outbound() || parameter.inbound() && params.containsKey(parameter.name())) {
                Object value = params.get(parameter.name());
                DataType dt= parameter.datatype();
                if ( dt == null ) {
                  bind(index,parameter,value);
                } else {
                  if ( bindContext == null ) {
                    // One BindContext is made from the first typed parameter's connection provider
                    // and reused for later typed parameters in the same pass.
                    bindContext = JDBCDataTypeFactory.getInstance().getBindContext(OraclePreparedStatement.class,dt.getDataTypeConnectionProvider());
                  }
                  bindContext.setBindTokens(bindTokens);
                  bind(bindContext,index,parameter,value);
                }
              }
              index++;
            }
          }
        }
        priorComment = null;
      }
    }
    priorComment = null;
    // The map is recorded after binding, so beforeExecute and get see every map passed to bind.
    bound.add(params);
    return this;
  }
  
  @Override
  public String toString() { return "["+stmt.toString()+","+bound+"]"; }
  
  protected Object get(String parameterName) {
    return bound.get(parameterName);
  }
  
  protected abstract void bind(int index, Parameter parameter, Object value) throws SQLException;

  protected abstract void bind(BindContext bindContext, int index, Parameter parameter, Object value) throws SQLException;
  
  // Binds null to the inbound parameters that were not bound before
  protected void beforeExecute() throws SQLException {
    // Merges every map passed to bind; a parameter counts as bound if any map held its name, even
    // with a null value.
    Map<String,Object> bound = this.bound.build();
    Iterator<TextToken> tokens = new LiteralTextFilter(StatementBuilder.encode(stmt),true);
    // Created lazily, only once a parameter with a data type is bound
    BindContext bindContext = null;
    List<String> bindTokens = new ArrayList<String>();
    int index = 1;
    TextToken priorComment = null;
    while ( tokens.hasNext() ) {
      TextToken token  = tokens.next();
      if ( BLOCK_COMMENT == token.type() ) {
        priorComment = token;
      } else {
        if ( TEXT == token.type() && priorComment != null ) {
          if (StatementBuilder.startsWithPlaceholder(token.text())) {
            Parameter decodedParameter = StatementBuilder.decodeNameFromComment(priorComment.text());
            if ( decodedParameter != null ) {
              String bindToken = ":"+index;
              bindTokens.add(bindToken);
              Parameter parameter = stmt.parameter(decodedParameter.name());
              // For example, an in parameter y never passed to bind gets null at each of its
              // positions, while outbound-only parameters are skipped because bind already handled
              // them.
              if ( parameter.inbound() ) {
                if ( bound.containsKey(parameter.name()) ) {
                  // already bound
                } else {
                  Object value = null;
                  DataType dt= parameter.datatype();
                  if ( dt == null ) {
                    bind(index,parameter,value);
                  } else {
                    if ( bindContext == null ) {
                      bindContext = JDBCDataTypeFactory.getInstance().getBindContext(OraclePreparedStatement.class,dt.getDataTypeConnectionProvider());
                    }
                    bindContext.setBindTokens(bindTokens);
                    bind(bindContext,index,parameter,value);
                  }
                }
              }
              // The position advances exactly as it does in bind, so the indexes match the ones
              // used there.
              index++;
            }
          }
        }
        priorComment = null;
      }
    }
    priorComment = null;
  }

  private final ImmutableMap.Builder<String, Object> bound = Immutables.maps().builder();

  protected final Statement stmt;
}
