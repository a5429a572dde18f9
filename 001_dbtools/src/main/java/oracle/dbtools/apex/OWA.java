/*
 * Runs one OWA request against the Oracle connection held by the ModApexContext. init sends the
 * CGI headers through the INIT statement and reads back a session id and the patch state.
 * validateProcedure loads the Procedure metadata. execute builds an anonymous PL/SQL block that
 * binds only the request parameters that have values, then runs it and commits. getPage then
 * fetches the generated headers and body, and records whether the response is a file; downloadFile
 * streams that file. SQL failures are mostly passed to _ctx.handleError rather than thrown. When
 * owa.trace.sql is true, a replayable SQL script builds up in _sqlTrace.
 */
package oracle.dbtools.apex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.BlobInputStream;
import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.OracleBfileInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.BFILE;

public class OWA {

	private static final String APEX_PATCH_APPLYING = "APPLYING";
	/**
	 * Block template; %s is filled with the apex.log.procedure name, and logMe binds its six
	 * placeholders in order.
	 */
	private static final String LOG_ME = "begin %s (\n"
		+"        p_init_statement     => ?,\n"
		+"        p_init_args          => ?,\n"
		+"        p_init_vals          => ?,\n"
		+"        p_plsql_statement  => ?,\n"
		+"        p_args               => ?,\n"
		+"        p_vals               => ?);\n"
		+" end; ";
	private static final int MAX_VARCHAR = 32766;
	/**
	 * A procedure argument whose data type or type name equals this text is bound as a string
	 * array rather than as a single string.
	 */
	private static final String PLSQL_TABLE = "PL/SQL TABLE";

	private final ModApexContext _ctx;
	private final Log log;
	/**
	 * Stays null unless tracing is enabled; every trace method checks for null first.
	 */
	private StringBuilder _sqlTrace;

	/**
	 * Assigned by getHeaders during init; logMe sends its names and values again.
	 */
	private Headers _header;
	/**
	 * 0 until execute fails. It then holds the driver error code, or 201 / 306 when the message
	 * contains PLS-00201 / PLS-00306.
	 */
	private int _errCode = 0;
	/**
	 * Set by getPage from its third out parameter; getDownloadStream and isFileDownload read it.
	 */
	private boolean _isFile;
	private String _sid;
	/**
	 * Set by getPage; "B" selects a BLOB download and "F" selects a BFILE download.
	 */
	private String _docInfo = null;
	private String _apexPatching;
	/**
	 * Set by validateProcedure and replaced by reloadProcedure; execute, reloadProcedure and
	 * traceExecute all dereference it.
	 */
	private Procedure _procedure;

	/**
	 * Makes init run its body at most once per instance. The flag is set before any work, so a
	 * failed init is not retried.
	 */
	private boolean _initialized = false;
	
	public OWA( Log log, ModApexContext ctx ) {
		this.log = log;
		_ctx = ctx;
		
		// Boolean.parseBoolean accepts only "true", ignoring case; any other value leaves tracing
		// off.
		boolean trace = Boolean.parseBoolean(ctx.getConfiguration().get("owa.trace.sql", "false"));
		if (trace) {
			_sqlTrace = new StringBuilder(16384);
		}
	}

	/**
	 * Copies the download stream in 8 KB chunks to the response and, when fileToCache is non-null,
	 * to that cache file. Returns the cache File, or null when no path was given. With no stream
	 * nothing is written, but the request is still marked as a file.
	 */
	public File downloadFile(String fileToCache) {
		File cache = null;

		long start = System.currentTimeMillis();
		OutputStream out = null;
		BlobInputStream in = null;
		try {
			if (fileToCache != null) {
				cache = Files.file(fileToCache);
				out = Files.outputStream(cache);
			}

			in = getDownloadStream();
			
			if (in != null) {
				// The stream length is narrowed to int for the response content length.
				_ctx.getHttpServletResponse().setContentLength((int) in.length());
			}
			
			byte[] buff = new byte[8192];
			int cnt = -1;

			while (in != null && (cnt = in.read(buff)) != -1) {
				_ctx.write(buff, cnt);

				if (out != null) {
					out.write(buff, 0, cnt);
				}
			}
			_ctx.debug("File: " + (System.currentTimeMillis() - start));

			_ctx.getRequest().setFile(true);

		} catch (SQLException e) {
			_ctx.handleError(e);
		} catch (IOException e) {
			_ctx.handleError(e);
		} finally {
			// Closes the cache output and the download stream, whether or not the copy succeeded.
			Closeables.close(out, in);
		}
		return cache;
	}

	/**
	 * Called on every request that has procedure. FlexibleParameters is a special case called in this method.
	 */
	public boolean execute(final HttpServletRequest req) throws UnsupportedEncodingException, IOException {
		OracleCallableStatement stmt = null;
		boolean ret = true;
		
		try {
			// Flexible-parameter requests skip the named-bind path entirely; this branch returns
			// true unless FlexibleParameters throws.
			if (_ctx.hasFlexibleParameters()) {
				return executeFlexibleParameters();
			}
			
			String rawProc = _procedure.name();
			// Example: for procedure p with request values for a and b, the block becomes "begin
			// \n p(a=>?,\nb=>?);\ncommit;\n  end;". A "=>" already in the buffer marks that the
			// first argument has been written.
			StringBuilder sb = new StringBuilder("begin \n ").append(rawProc);

			// Reloads the metadata when the request carries a name the cached signature lacks, so
			// the loop below sees current parameters.
			checkParametersMatch(_procedure, _ctx.getParameterNames());

			// Walks the declared names in procedure order. The order of names fixes the bind
			// positions that bind fills.
			Iterator<String> params = _procedure.parameterNames().iterator();
			ArrayList<String> names = new ArrayList<String>();

			while (params.hasNext()) {
				String name = params.next();
				boolean used = _ctx.hasParameterValues(name);

				if (used) {
					if (sb.indexOf("=>") > 0) {
						sb.append(",\n");
					} else {
						sb.append("(");
					}
					names.add(name);
					sb.append(name).append("=>").append("?");
				}
			}
			// When no parameter has a value, the procedure is called without parentheses.
			if (sb.indexOf("=>") > 0) {
				sb.append(");\n");
			} else {
				sb.append(";\n");
			}
			sb.append("commit;\n  end;");

			_ctx.startTimer("Parse");
			stmt = getStatement(sb.toString());
			_ctx.printElapsedTime("Parse");

			if (_ctx.isDebug()) {
				_ctx.debug("\n-----\n" + sb + "\n");
			}
			try {

				bind((OracleConnection) _ctx.getConnection(), stmt, rawProc, names);
				traceExecute(rawProc);

				_ctx.startTimer("Exec");
				stmt.execute();
				// Elapsed milliseconds. It is recorded on the request, and anything over 5000 is
				// logged as a warning.
				long execTime = _ctx.getElapsedTime("Exec");
				_ctx.getRequest().setDBTime(execTime);
				if (execTime > 5000) {
					log.warning("\n** Request had db ELAPSED time of :" + execTime + "ms **\n");
				}
				_ctx.printElapsedTime("Exec");
			} catch (SQLException e) {
				_errCode = SQLExceptions.getErrorCode(e);

				// On a signature mismatch, the metadata is reloaded, the same names are bound
				// again and the call is retried once. A failure of the retry goes to the outer
				// catch.
				if (e.getMessage().indexOf("PLS-00306") > 0) {
					// Wrong number or types of arguments in call to
					if (_ctx.isDebug()) {
						_ctx.debug("#### Error occurred in Signature for procedure: " + rawProc + ". Reloading... \n");
					}
					_ctx.startTimer("ReloadBindExec");
					reloadProcedure();
					stmt.clearParameters();
					bind((OracleConnection) _ctx.getConnection(), stmt, rawProc, names);
					stmt.execute();
					_ctx.getRequest().setDBTime(_ctx.getElapsedTime("ReloadBindExec"));
					_ctx.printElapsedTime("ReloadBindExec");
				} else {
					throw e;
				}
			} finally {
				// Runs on success and on failure: the statement is closed and the executed block
				// is passed to the optional logger.
				Closeables.close(stmt);
				logMe(sb.toString());
			}
			
		} catch (SQLException e) {
			_errCode = SQLExceptions.getErrorCode(e);

			// A message containing PLS-00201 or PLS-00306 replaces the driver code with 201 or
			// 306; handleError still receives the original exception.
			if (e.getMessage().indexOf("PLS-00201") > 0) {
				_errCode = 201;
			} else if (e.getMessage().indexOf("PLS-00306") > 0) {
				_errCode = 306;
			}
			
			_ctx.debug("\n EXEC FAILED:" + e.getMessage());
			_ctx.handleError(e);
			ret = false;
		} 

		return ret;
	}
	
	/**
	 * Returns a stream only after getPage has flagged a file download. A document type other than
	 * "B" or "F" yields null.
	 */
	public BlobInputStream getDownloadStream() throws SQLException, IOException {
		BlobInputStream in = null;
		if (isFileDownload()) {
			if (_docInfo.equals("B")) {
				in = downloadBlob();
			} else if (_docInfo.equals("F")) {
				in = downloadBFile();
			}
		}
		return in;
	}
	
	public int getErrCode() {
		return _errCode;
	}
	
	/**
	 * Calls GET_PAGE with four out parameters: a VARCHAR buffer, a CLOB, a file flag and the
	 * document type. Headers are split from the body at the first "\n\n". When both the buffer and
	 * the CLOB are present, the CLOB result replaces the buffer result.
	 */
	public OWAResults getPage() throws SQLException, IOException {
		Clob clob = null;

		OracleCallableStatement getPageCall = null;
		
		String buffer = null;

		try {
			try {
				String sql = OWAStatement.GET_PAGE.text();
				getPageCall = getStatement(sql);
				getPageCall.registerOutParameter(1, Types.VARCHAR);
				getPageCall.registerOutParameter(2, Types.CLOB);
				getPageCall.registerOutParameter(3, Types.VARCHAR);
				getPageCall.registerOutParameter(4, Types.VARCHAR);
				getPageCall.execute();
				buffer = getPageCall.getString(1);
				clob = getPageCall.getClob(2);
				// Only a value of "true", ignoring case, marks the response as a file.
				_isFile = Boolean.parseBoolean(getPageCall.getString(3));
				_docInfo = getPageCall.getString(4);
			} catch (SQLException e) {
				// After a failure the call continues with whatever was read before it, so result
				// is usually null.
				Closeables.close(clob, getPageCall);
				if (_ctx.isDebug()) {
					_ctx.debug("\n get_page FAILED:" + e.getMessage());
				}
				_ctx.handleError(e);
			}

			OWAResults result = null;

			if (buffer != null && !buffer.equals("")) {
				// Example: "Content-type: text/html\n\n<p>" gives idx 23, so headers are the first
				// 23 characters and the body is "<p>".
				int idx = buffer.indexOf("\n\n");
				if (idx == -1) {
					log.finest("End of response headers not found, assuming response has no body");
					// The statement is handed to OWAResults together with the text.
					result = new OWAResults(getPageCall, buffer, "");
	 			} else {
					String headers = buffer.substring(0, idx);
					buffer = buffer.substring(idx +2);
					result = new OWAResults(getPageCall, headers, buffer);
	 			}
			} 

			if (clob != null) {
				// Position is 1-based. Example: "A: b\n\n" gives idx 5, the headers take the first
				// 5 characters (which include one newline), and OWAResults gets offset 6.
				long idx = clob.position("\n\n", 1);
				if (-1 == idx) {
					log.finest("End of response headers not found, assuming response has no body");
					String headers = clob.getSubString(1, (int)clob.length());
					result = new OWAResults(getPageCall, headers, "");
					Closeables.close(clob);
				} else {
					String headers = clob.getSubString(1, (int)idx);
					// Here the CLOB and the statement stay open and pass to OWAResults, which
					// reads the body from the offset.
					result = new OWAResults(getPageCall, headers, clob, idx + 1);
				}
			}

			// Nothing to return, so release the clob and the statement here.
			if (result == null) {
				Closeables.close(clob, getPageCall);
			}
			return result;
		} catch(RuntimeException e) {
			// Neither clob nor statement are closed...
			Closeables.close(clob, getPageCall);
			throw e;
		}
	}
	
	/**
	 * Builds the CGI headers from the request and calls INIT with the names, the values and their
	 * count. It then reads the session id and the patch state. If the patch state is APPLYING,
	 * cached procedure metadata is invalidated and ServiceUnavailableException is thrown.
	 */
	public void init(HttpServletRequest req) throws IOException {
		if (!_initialized) {
			_initialized = true;
			Headers headers = getHeaders(req);

			OracleCallableStatement owaInitCall = null;

			try {
				owaInitCall = getStatement(OWAStatement.INIT.text());
				JDBCArrays.setStringArray(owaInitCall, 1, _header.getNames());
				JDBCArrays.setStringArray(owaInitCall, 2, _header.getValues());
				// headers and _header are the same object, because getHeaders returns the field it
				// assigns.
				owaInitCall.setInt(3, headers.getSize());
				owaInitCall.registerOutParameter(4, Types.VARCHAR);
				owaInitCall.registerOutParameter(5, Types.VARCHAR);
				owaInitCall.execute();

				_sid = owaInitCall.getString(4);
				_ctx.debug("SID: " + _sid + " ");

				_apexPatching = owaInitCall.getString(5);
				_ctx.debug("PATCHING: " + _apexPatching + " ");

				traceOWAInit(headers);
				
				if (_apexPatching != null && _apexPatching.equals(APEX_PATCH_APPLYING)) {
					Procedure.invalidateCache(_ctx);
					throw new ServiceUnavailableException(Reason.reason("apex", new TranslatableMessage(ApexMessages.class, "ModApex.5", "Apex Unavailable")));
				}
			} catch (SQLException e) {
				if (_ctx.isDebug()) {
					_ctx.debug("\n INIT FAILED: " + e.getMessage() + "\n" + headers.toSQL());
				}
				_ctx.handleError(e);
			} finally {
				Closeables.close(owaInitCall);
			}
		}
	}
	
	
	public boolean isFileDownload() {
		return _isFile;
	}

	/**
	 * Runs only when apex.log.enable is true and apex.log.procedure is set. It passes the INIT
	 * text, the header arrays, the executed block and the flattened request parameters. Example:
	 * a=[1,2], b=[3] gives args [a,a,b] and values [1,2,3]. SQL errors are only written to debug.
	 */
	public void logMe(String procSQL) {
		boolean log = Boolean.parseBoolean(_ctx.getConfiguration().get("apex.log.enable", "false"));
		String logProc = _ctx.getConfiguration().get("apex.log.procedure", null);

		if (log && logProc != null) {
			OracleCallableStatement stmt = null;
			try {
				String sql = String.format(LOG_ME, logProc);

				stmt = getStatement(sql);

				stmt.setString(1, OWAStatement.INIT.text());
				JDBCArrays.setStringArray(stmt, 2, _header.getNames());
				JDBCArrays.setStringArray(stmt, 3, _header.getValues());
				stmt.setString(4, procSQL);
				
				Set<String> params = _ctx.getParameterNames();
				ArrayList<String> args = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				for (String name: params) {
					for (String value: _ctx.getParameterValues(name)) {
						args.add(name);
						values.add(value);
					}
				}

				String[] argArr = new String[args.size()];
				args.toArray(argArr);
				
				String[] valuesArr = new String[values.size()];
				values.toArray(valuesArr);
				
				JDBCArrays.setStringArray(stmt, 5, argArr);
				JDBCArrays.setStringArray(stmt, 6, valuesArr);

				stmt.execute();
			} catch (SQLException e) {
				_ctx.debug("logger not installed: " + e.getLocalizedMessage());
			} catch (IOException e) {
				_ctx.debug(e.getLocalizedMessage());
			} finally {
				Closeables.close(stmt);
			}
		}
	}
	
	/**
	 * Loads the metadata for the context's procedure name. On an IO or SQL error it logs the error
	 * and returns the previous _procedure, which is null on the first call.
	 */
	public Procedure validateProcedure() {
		String rawProc = _ctx.getProcedureName();

		_ctx.debug("Validating: " + rawProc + "\n");

		// Ensure that the procedure has the correct parameters
		try {
			_procedure = Procedure.getProcedure(_ctx, rawProc, true);
		} catch (IOException e) {
			log.severe(e);
		} catch (SQLException e) {
			log.severe(e);
		}
		
		return _procedure;
	}

	/**
	 * Fills placeholders 1..n in the order of params, matching the ? markers built by execute.
	 * Arguments are looked up by upper-cased name. PL/SQL table arguments receive every value as
	 * an array; other arguments receive one value, and an empty string is bound as a VARCHAR null.
	 */
	private void bind(OracleConnection conn, OracleCallableStatement stmt, String name,
			ArrayList<String> params)
					throws SQLException, UnsupportedEncodingException,
					IOException {

		Procedure proc = Procedure.getProcedure(_ctx, name);
		Argument arg = null;
		int i = 0;
		for (String key : params) {
			i++;

			String value = _ctx.getParameter(key);
			
			// A null arg, meaning the name is absent from the metadata, falls through to the
			// scalar bind.
			arg = proc.getArgument(key.toUpperCase());
			
			if (arg != null
					&& (arg.getDataType().equals(PLSQL_TABLE) 
					|| arg.getTypeName().equals(PLSQL_TABLE))) {

				Collection<String> vals = _ctx.getParameterCollection(key);

				JDBCArrays.setStringArray(stmt, i, vals);

			} else {
				if (value != null && value.equals("")) {
					stmt.setNull(i, Types.VARCHAR);
				} else {
					stmt.setString(i, value);
				}
			}
		}
		_ctx.debugParameters();
	}


	/**
	 * Reloads at most once: on the first request name found in neither its given form nor its
	 * upper-case form among the declared names.
	 */
	private void checkParametersMatch(Procedure proc, Set<String> parameterNames) throws SQLException, IOException {
		Set<String> declared = proc.parameterNames();
		for (String param : parameterNames) {
			String upperCase = param.toUpperCase();
			if (!(declared.contains(upperCase)) && !declared.contains(param)) {
				reloadProcedure();
				break;
			}
		}
	}

	/**
	 * The statement is not closed here; it is handed to the returned stream together with the
	 * BFILE.
	 */
	private BlobInputStream downloadBFile() throws SQLException, IOException {

		OracleCallableStatement stmt = getStatement(OWAStatement.DOWNLOAD_BFILE.text());
		stmt.registerOutParameter(1, oracle.jdbc.OracleTypes.BFILE);
		stmt.execute();

		BFILE bfile = stmt.getBFILE(1);

		return new OracleBfileInputStream(bfile, stmt);
	}

	/**
	 * As with BFILE, the statement stays open and goes to the returned stream together with the
	 * Blob.
	 */
	private BlobInputStream downloadBlob() throws SQLException, IOException {
		OracleCallableStatement stmt = getStatement(OWAStatement.DOWNLOAD_BLOB.text());
		stmt.registerOutParameter(1, Types.BLOB);
		stmt.execute();

		Blob blob = stmt.getBlob(1);

		return new BlobInputStream(blob, stmt);
	}

	private boolean executeFlexibleParameters() throws SQLException, IOException {
		FlexibleParameters.execute(_ctx);
		return true;
	}
	
	/**
	 * A null or empty list gives an empty map. Repeated names keep every value.
	 */
	private MultiMap<String, String> getExtraHeaders(List<Header> headers) {
		ImmutableMultiMap.Builder<String, String> map = Immutables.multiMaps().builder();
		if (!NullOrEmpty.nullOrEmpty(headers)) {
			for (Header header: headers) {
				map.add(header.getName(), header.getValue());
			}
		}
		return map.build();
	}
	
	/**
	 * Also stores the result in _header, which init and logMe later read.
	 */
	private Headers getHeaders(HttpServletRequest req) {
		String databaseUser = _ctx.getDatabaseUser();
		MultiMap<String, String> extraHeaders = getExtraHeaders(_ctx.getExtraHeaders());
		OWAHeaders owaHeaders = new OWAHeaders(databaseUser, extraHeaders);
		_header = owaHeaders.getHeaders(req);
		return _header;
	}

	private OracleCallableStatement getStatement(String sql) throws SQLException, IOException  {
		// The cast assumes the context's connection comes from the Oracle driver.
		CallableStatement stmt = _ctx.getConnection().prepareCall(sql);
		return (OracleCallableStatement)stmt;
	}

	/**
	 * Needs _procedure to be set. It reloads by name, then fetches the refreshed definition.
	 */
	private void reloadProcedure() throws SQLException, IOException {
		String name = _procedure.name();
		Procedure.reloadProcedure(_ctx, name);
		_procedure = Procedure.getProcedure(_ctx, name, true);
	}

	/**
	 * Appends a script to the trace: the procedure call with literal argument values, then a block
	 * that reads the page through OWA.GET_PAGE and prints it with dbms_output. It debug-prints the
	 * whole accumulated trace.
	 */
	private void traceExecute(String rawProc) {
		if (_sqlTrace != null) {
			StringBuilder sb = _sqlTrace;
			sb.append("begin\n\t");
			sb.append(rawProc);

			Iterator<String> params = _procedure.parameterNames().iterator();
			// The opening parenthesis depends only on the procedure having declared parameters.
			if (params.hasNext()) {
				sb.append("(\n");
			}
		
			int count = 0;
			while (params.hasNext()) {
				String name = params.next();
				boolean used = _ctx.getParameterValues(name) != null;
		
				if (used) {
					if (count > 0) {
						sb.append(",\n");
					}
					count++;
					sb.append("\t\t\t").append(name).append(" => ");
					
					// TODO: Only support string values for now
					Argument param = _procedure.getArgument(name);
					// Example: values [x, null] are written as wwv_flow_global.vc_arr2('x', null).
					if (PLSQL_TABLE.equals(param.getTypeName())) {
						StringBuilder array = new StringBuilder();
						array.append("wwv_flow_global.vc_arr2(");
					
						String[] values = _ctx.getParameterValues(name);
						for (int i = 0; i < values.length; ++i) {
							String val = values[i];
							if (val == null) {
								array.append("null");
							}
							else {
								array.append("'").append(val).append("'");
							}
							if (i < values.length - 1) {
								array.append(", ");
							}
						}
						
						array.append(")");
						sb.append(array.toString());
					}
					else {
						String value = _ctx.getParameter(name);
						if (value == null) {
							sb.append("null");
						} else {
							sb.append("'").append(value).append("'");	
						}
					}
					sb.append("\n");
				}
			}
		
			sb.append(");\n");
			sb.append("\tcommit;\n");
			sb.append("end;\n/\n");
			sb.append("declare\n");
			sb.append("\tnlns\t\tnumber := 999999;\n");
			sb.append("\tlines\t\thtp.htbuf_arr;\n");
			sb.append("begin\n");
			sb.append("\tOWA.GET_PAGE(lines, nlns);\n");
			sb.append("\tfor i in 1..nlns loop\n");
			sb.append("\t\tdbms_output.put_line(lines(i));\n");
			sb.append("\tend loop;\n");
			sb.append("end;\n/\n");
			if (_ctx.isDebug()) {
				_ctx.debug(sb.toString());
			}
		}
	}

	private void traceOWAInit(Headers headers) {
		OWA.trace(_sqlTrace, headers);	
	}
	
	/**
	 * Appends a block that refills the header arrays and calls sys.owa.init_cgi_env. It does
	 * nothing when trace is null.
	 */
	public static void trace(StringBuilder trace, Headers headers) {
		if (trace != null) {
			trace.append("/\n");
			trace.append("declare\n");
			trace.append("\tl_names sys.owa.vc_arr;\n");
			trace.append("\tl_values sys.owa.vc_arr;\n");
			trace.append("begin\n");
			
			String[] names = headers.getNames();
			String[] values = headers.getValues();
			int size = names.length;
			int index;
			String name, value;
			for (int i = 0; i < size; i++) {
				// PL/SQL collection indexes start at 1, so header i is written at i + 1.
				index = i + 1;
				name = names[i];
				value = values[i];
				
				trace.append("\tl_names(").append(index).append(") := '").append(name).append("';\t\tl_values(").append(index).append(") := ");
				if (value == null) {
					trace.append("null");
				} else {
					trace.append("'").append(value).append("'");
				}
				trace.append(";\n");
			}
			trace.append("\tsys.owa.init_cgi_env (\n");
			trace.append("\t\tnum_params => l_names.count,\n");
			trace.append("\t\tparam_name => l_names,\n");
			trace.append("\t\tparam_val  => l_values );\n");
			trace.append("end;\n");
			trace.append("/\n");

		}
	}
	
	/**
	 * OWA CGI header names and values, kept in two parallel lists where the value at an index
	 * belongs to the name at the same index.
	 */
	public static class Headers {
	
		public Headers() {
			
		}
		
		/**
		 * Uses the given lists directly. The maximum lengths stay 0, because only addHeader
		 * updates them.
		 */
		public Headers(ArrayList<String> names, ArrayList<String> values) {
			_names = names;
			_values = values;
		}
		
		/**
		 * Keeps both lists the same length. The name must be non-null, while a null value is
		 * stored and skipped in the length check.
		 */
		public void addHeader(String name, String value) {
			_names.add(name);
			_values.add(value);
			
			if (name.length() > maxNameLen) {
				maxNameLen = name.length();
			}
			
			if (value != null && value.length() > maxValueLen) {
				maxValueLen = value.length();
			}
		}
		
		/**
		 * Count how many elements of the header name have been attached.
		 *
		 * @param headerName
		 *            Name of the header to look for.
		 *
		 * @return Count of the current headers that match the specified name.
		 */
		int countOfHeader(String headerName) {
			int count = 0;
			for (String name : _names) {
				// Matching ignores case, so "Host" and "HOST" both count.
				if (headerName.equalsIgnoreCase(name)) {
					count++;
				}
			}
			return count;
		}
		
		/**
		 * Get the value of a header with the specified name.
		 *
		 * @param headerName
		 *            Name of the header for which to retrieve the value.
		 *
		 * @return Last matching value or null;
		 */
		
		String valueOfHeader(String headerName) {
			String value = null;
			for (int i = 0; i < _names.size(); i++) {
				String name = _names.get(i);
				// Each later match overwrites value, so the last match wins; matching ignores
				// case.
				if (headerName.equalsIgnoreCase(name)) {
					value = _values.get(i);
				}
			}
			return value;
		}
		
		public int getMaxNameLength() {
			return maxNameLen;
		}
		
		public int getMaxValueLength() {
			return maxValueLen;
		}
		
		/**
		 * Each call returns a new array in insertion order, aligned index by index with getValues.
		 */
		public String[] getNames() {
			String[] ret = new String[_names.size()];
			_names.toArray(ret);
			return ret;
		}
		
		public int getSize() {
			return _names.size();
		}
		
		public String[] getValues() {
			String[] ret = new String[_values.size()];
			_values.toArray(ret);
			return ret;
		}
		
		public String toSQL() {
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < _names.size(); i++) {
				// Debug text with 1-based nm/vl entries; a null value appears as 'null'.
				sb.append("nm(" + (i + 1) + ") := '" + _names.get(i) + "';\n");
				sb.append("vl(" + (i + 1) + ") := '" + _values.get(i) + "';\n");
	
			}
			return sb.toString();
		}
	
		private ArrayList<String> _names = new ArrayList<String>();

		private ArrayList<String> _values = new ArrayList<String>();

		/**
		 * Longest name and value seen by addHeader; the constructor that takes lists does not set
		 * them.
		 */
		private int maxNameLen = 0;

		private int maxValueLen = 0;
	}

}
