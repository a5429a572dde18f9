/*
 * Runs a list of procedure calls in order on the request's connection, each inside its own
 * anonymous PL/SQL block.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.jdbc.OracleCallableStatement;

public class ProcedureUtils {
    
    /**
     * Common method to call procedures
     * @param procedures String array of procedures
     * @param ctx request context supplying the connection
     * @throws SQLException
     * @throws IOException
     */

    public static void execute(final String[] procedures, final ModApexContext ctx) throws SQLException, IOException {
        
        // A null array returns at once, and an empty array runs nothing.
        if (procedures == null) {
            return;
        }

        String sql = null;
        
        for (String procedureName: procedures) {        
            // The name is placed as-is into the block, e.g. hr.p gives a block whose body is
            // "hr.p;", so whatever text is passed runs as one statement.
            sql = String.format(CALL_PROCEDURE, procedureName);
            
            if (ctx.isDebug()) {
                ctx.debug("\n ProcedureUtils.execute(): \n" + sql);
            }
                                    
            OracleCallableStatement stmt = null;                
            
            try {
                stmt = (OracleCallableStatement) ctx.getConnection().prepareCall(sql);
                stmt.execute();
            }
            catch (SQLException e) {                        
                // On failure the request is flagged with this message and the current time, the
                // error is logged and rethrown, so later procedures in the array do not run while
                // earlier ones have already executed.
                final String errMsg = "Executing procedure failed for " + procedureName +"\n" ;
                ctx.getRequest().setError(true, errMsg, new Date());
                LOG.severe(errMsg);
                throw e;
            }
            finally {                       
                // Closed after each call, whether it succeeded or not.
                Closeables.close(stmt);                                                   
            }
        } 
    }
    
    
    private static final String CALL_PROCEDURE = "declare \n" +
                                                    "begin \n" +
                                                    "  %s;\n" +
                                                    "end;";   
        
    private static final Log LOG = Log.get(ProcedureUtils.class);

}
