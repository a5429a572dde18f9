/*
 * Calls a PL/SQL procedure named by the context, passing every request parameter as two parallel
 * string arrays of names and values. execute builds the call text from one of two templates,
 * prepares it, binds the arrays, runs it, and records the parse and execution times. If Oracle
 * reports PLS-00306, meaning the arguments don't match the procedure's signature, it calls
 * Procedure.reloadProcedure and then rebinds and runs the same statement once more. Any other SQL
 * error propagates, and the statement is closed in every case.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.LongestString;
import oracle.dbtools.common.util.Template;

public class FlexibleParameters {
	
	public static void execute(ModApexContext ctx) throws SQLException, IOException {
		String rawProc = ctx.getProcedureName();

		CallableStatement stmt = null;
		try {
			ctx.startTimer("Parse");
            String sql = statement(ctx,rawProc);
            stmt = ctx.getConnection().prepareCall(sql);
			ctx.printElapsedTime("Parse");

			if (ctx.isDebug()) {
                ctx.debug("\n-----\n" + sql + "\n");
			}

			bindParameters(ctx, stmt);

			ctx.startTimer("Exec");
            stmt.execute();
			// The database time given to the request is the time measured by the Exec timer.
			ctx.getRequest().setDBTime(ctx.getElapsedTime("Exec"));
			ctx.printElapsedTime("Exec");
		} catch (SQLException e) {
			// Only an argument-mismatch error is retried; the retry reuses the statement that was
			// already prepared.
			if (e.getMessage().indexOf("PLS-00306") > 0) {
				if (ctx.isDebug()) {
					ctx.debug("#### Error occurred in Signature for procedure: " + rawProc + ". Reloading... \n");
				}

				ctx.startTimer("ReloadBindExec");
                Procedure.reloadProcedure(ctx, rawProc);

				// If preparing the call failed, stmt is null, so the procedure is reloaded but the
				// call is not executed again.
				if (stmt != null) {
					stmt.clearParameters();
					bindParameters(ctx, stmt);
                    stmt.execute();
                }

				ctx.getRequest().setDBTime(ctx.getElapsedTime("ReloadBindExec"));
				ctx.printElapsedTime("ReloadBindExec");
            } else {
                throw e;
            }
        } finally {
            Closeables.close(stmt);
        }
    }

    private static String statement(ModApexContext ctx, String rawProc) {
        // A request with no parameters uses WITHOUT_PARAMETERS, which binds nothing.
        boolean hasParameters = ctx.getParameterNames().size() > 0;
        Template template = WITHOUT_PARAMETERS;
        if (hasParameters) {
            template = WITH_PARAMETERS;
        }
        // Replaces the {rawProc} placeholder with the procedure name, so "p" becomes
        // "p(?,?);commit;".
        String sql = template.encode(new String[] { "rawProc", rawProc });
        return sql;
    }
	
	private static void bindParameters(ModApexContext ctx, CallableStatement stmt) throws SQLException {
		Collection<String> paramNames = ctx.getParameterNames();
		// Nothing is bound when there are no parameters, which matches the declare template, since
		// it has no placeholders.
		if (paramNames.size() > 0) {
			List<String> names = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			
			LongestString longestName = new LongestString();
			LongestString longestValue = new LongestString();
			
			for (String name : paramNames) {
				// A multi-valued parameter repeats its name so the two arrays stay aligned by
				// index. For example, a=1&a=2&b=3 gives names [a,a,b] and values [1,2,3].
				for (String value : ctx.getParameterValues(name)) {
					longestName.string(name);
		            longestValue.string(value);
					names.add(name);
					values.add(value);
				}
			}
			
			// Positions 1 and 2 are the two "?" placeholders in WITH_PARAMETERS.
			JDBCArrays.setStringArray(stmt, 1, names);
			JDBCArrays.setStringArray(stmt, 2, values);
		}

	}
	
	private static final Template WITH_PARAMETERS=new Template(
			"begin\n" +
			"{rawProc}(?,?);commit;\n" +
			"end;\n"
			);
	
	/**
	 * Passes empty owa.vc_arr locals so the procedure still receives its two array arguments.
	 */
	private static final Template WITHOUT_PARAMETERS=new Template(
			"declare\n" +
			" l_names owa.vc_arr;\n" +
			" l_values owa.vc_arr;\n" +
			"begin\n" +
			"{rawProc}(l_names,l_values);commit;\n" +
			"end;\n"
			);
	

}
