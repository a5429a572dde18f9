/*
 * Holds the state of one servlet request that runs a database procedure: the request parameters in
 * a case-insensitive multimap, the procedure name taken from the path, the JDBC connection, and an
 * OWA helper built over this context. Output goes through the write methods. They count bytes and
 * note whether a body was written, and after setZip(true) they send the bytes through a lazily
 * created gzip stream over the servlet output stream. The constructor registers a statistics
 * record, which handleError marks as failed. close runs only once: it closes the gzip stream,
 * flushes only if a body was written and no error was raised, resets the connection and finishes
 * the statistics record.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.Request;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.reset.ConnectionCleanup;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.MaskedRenderer;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class ModApexContext implements Closeable
{
	public static final String JDBC_PRINCIPAL = "jdbcPrincipal";

	public static final String TENANT_IDENTIFIER_ATTRIBUTE = "tenantIdentifier";

	/**
	 * Used only by debugParameters, so logged parameter values go through the fallback masker
	 * instead of being printed as received.
	 */
	private static final MaskedRenderer PARAMETERS_RENDERER = MaskedRenderer.getInstance().modify().clear().defaultMasker(MaskedRenderer.FALLBACK_MASKING).build();

	/**
	 * Formats the start time for the monitor info, set in the constructor only when isMonitorInfo
	 * returns true.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

	/**
	 * Running total of bytes passed to the write methods, counted before any gzip compression.
	 */
	private double _bytesWritten = 0.0D;

	private final ConnectionCleanup _cleanup;

	private final Configuration _conf;

	private final Connection _conn;

	private final ServletContext _ctx;

	/**
	 * Set by both handleError overloads; close then skips the final response flush.
	 */
	private boolean _errorRaised;

	private ArrayList<Header> _extraHeaders;

	private final boolean _flexibleParameters;

	/**
	 * Created on the first write after setZip(true) and closed in close, which writes the gzip
	 * trailer.
	 */
	private GZIPOutputStream _gzipoutputstream = null;

	/**
	 * Becomes true once any write has passed at least one byte, and never goes back to false.
	 */
	private boolean _hasBody;

	private boolean _isClosed;

	private final boolean _monitoring = false;

	private final ServletOutputStream _out;

	private OWA _owa = null;

	private final String _procedureName;

	private HttpServletRequest _req;

	private final HttpServletResponse _resp;

	private final long _startTime;

	private final Request _statRequest;

	/**
	 * Created by the first startTimer call; maps a timer key to its start time in milliseconds.
	 */
	private HashMap<String, Long> _timers;

	/**
	 * Replaced, not changed in place, by addValue, so anything holding the old map never sees
	 * later additions.
	 */
	private ImmutableMultiMap<String, String> _uploaderMap;

  private final ValidatedProceduresCache _validatedProceduresCache;
	
	private boolean _zip = false;

	private final Log log;

	/**
	 * The order matters: _uploaderMap must be built before getProcedureName runs, because that
	 * method may add parameters through addValue.
	 */
	ModApexContext(Log log, ServletContext ctx, HttpServletRequest req, HttpServletResponse resp, Configuration conf, ValidatedProceduresCache validatedProceduresCache, Connection conn) throws IOException
	{
		this.log = log;
		_ctx = ctx;
		_req = req;
		_resp = resp;
		_out = resp.getOutputStream();
		_isClosed = false;
		_conf = conf;
	  _validatedProceduresCache = validatedProceduresCache;
		_conn = conn;
		_owa = new OWA(log, this);
		_cleanup = new ConnectionCleanup(log, true);
		debugRequest(req);
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		Enumeration<String> paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements())
		{
			String name = paramNames.nextElement();
			String[] values = req.getParameterValues(name);
			for (String value : values)
			{
				parameters.add(name, value);
			}
		}
		// Wrapped as case-insensitive so lookups such as getParameter find a parameter sent as "P"
		// under "p" as well.
		_uploaderMap = Immutables.multiMaps().caseInsensitive(parameters.build());
		_statRequest = new Request(this);
		_startTime = System.currentTimeMillis();
		// Registered here and finished only in close, so every context must be closed to complete
		// its statistics record.
		Statistics.getInstance().addRequest(_statRequest);
		if (isMonitorInfo())
		{
			_statRequest.setMonitorInfo(sdf.format(Long.valueOf(_startTime)));
		}
		_procedureName = getProcedureName(req);
		_flexibleParameters = usesFlexibileParameters(req);
	}


	public void addValue(String name, String value)
	{
		_uploaderMap = _uploaderMap.modify().add(name, value).build();
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@Override
    public void close()
	{
		// The flag makes repeated close calls do nothing, so cleanup and the statistics finish
		// happen once.
		if (!_isClosed)
		{
			_isClosed = true;
			Closeables.close(_gzipoutputstream);
			_gzipoutputstream = null;
			// An empty response or one already marked as failed is not flushed, which leaves the
			// response uncommitted.
			if ((!_errorRaised) && (_hasBody))
			{
				try
				{
					_resp.flushBuffer();
				} catch (Throwable t)
				{
					// A failed flush is only logged, so connection cleanup and the statistics
					// finish below still run.
					log.finest(t);
				}
			}
			cleanupConnection();
			Statistics.getInstance().finishRequest(_statRequest);
			debug("==== Request Processed ====");
		}
	}

	public void debug(String msg)
	{
		if (log.isLoggable(Level.FINE))
		{
			log.fine(msg.trim());
		}
	}

	public void debugParameters()
	{
		if (log.isLoggable(Level.FINE))
		{
			String text = PARAMETERS_RENDERER.render(_uploaderMap.entries());
			debug(text);
		}
	}

	public double getBytesWritten()
	{
		return _bytesWritten;
	}

	public Configuration getConfiguration()
	{
		return _conf;
	}

	public Connection getConnection() throws SQLException
	{
		return _conn;
	}

	/**
	 * Returns null when the connection is already closed or the metadata lookup throws.
	 */
	public String getDatabaseUser()
	{
		String user = null;
		try
		{
			if (!_conn.isClosed())
			{
				user = _conn.getMetaData().getUserName();
			}
		} catch (SQLException e)
		{
			log.finest(e);
		}
		return user;
	}

	/**
	 * Requires an earlier startTimer(key); otherwise _timers or its entry is null and this throws
	 * NullPointerException.
	 */
	public long getElapsedTime(String key)
	{
		long time = System.currentTimeMillis();
		long oldTime = _timers.get(key).longValue();
		return time - oldTime;
	}

	public List<Header> getExtraHeaders()
	{
		return _extraHeaders;
	}

	public GZIPOutputStream getGzipoutputstream()
	{
		return _gzipoutputstream;
	}

	public HttpServletRequest getHttpServletRequest()
	{
		return _req;
	}

	public HttpServletResponse getHttpServletResponse()
	{
		return _resp;
	}

	public Log getLog()
	{
		return log;
	}

	public String getMimeType(String filename)
	{
		return _ctx.getMimeType(filename);
	}

	public OWA getOWA()
	{
		return _owa;
	}

	/**
	 * Returns null when the key has no value; the key is lowercased, which the case-insensitive
	 * map also allows.
	 */
	public String getParameter(String key)
	{
		if ((_uploaderMap != null) && ((_uploaderMap.get(key.toLowerCase()) instanceof String)))
		{
			return _uploaderMap.get(key.toLowerCase());
		}
		return null;
	}

	public Collection<String> getParameterCollection(String key)
	{
		Collection<String> values = _uploaderMap.values(key);
		return values;
	}

	public Set<String> getParameterNames()
	{
		if (_uploaderMap != null)
		{
			return _uploaderMap.keySet();
		}
		return Collections.emptySet();
	}

	/**
	 * Copies the values into a new array, or returns null when the map gives no collection.
	 */
	public String[] getParameterValues(String key)
	{
		Collection<String> values = _uploaderMap.values(key);
		if (values != null)
		{
			return values.toArray(new String[values.size()]);
		}
		return null;
	}

	
	
	public String[] getPostProcessProcedures()
	{
		return getProcessorProcedureNames("procedure.postProcess");
	}

	public String[] getPreProcessProcedures()
	{
		return getProcessorProcedureNames("procedure.preProcess");
	}

	public String getProcedureName()
	{
		return _procedureName;
	}

	/**
	 * Reads a comma-delimited list of procedure names from the configuration; returns null when
	 * the key is not set.
	 */
	public String[] getProcessorProcedureNames(String key)
	{
		String procedures = _conf.get(key);
		if (procedures == null)
		{
			return null;
		}
		return Text.commaDelimited(procedures);
	}

	public Request getRequest()
	{
		return _statRequest;
	}

	public long getStartTime()
	{
		return _startTime;
	}

	public ValidatedProceduresCache getValidatedProceduresCache()
	{
		return _validatedProceduresCache;
	}
	
	/**
	 * Records the failure and then always throws, so a caller never continues past this call.
	 */
	public void handleError(Exception e)
	{
		debug(Throwables.stackTrace(e));
		_statRequest.setError(true, e.getLocalizedMessage(), new Date());
		_errorRaised = true;
		throw new InternalServerException(e, new Reason[0]);
	}

	/**
	 * Records the failure without throwing; the caller stays responsible for the response.
	 */
	public void handleError(int statusCode, String errorMessage)
	{
		_statRequest.setError(true, errorMessage, new Date());
		_errorRaised = true;
	}

	public boolean hasFlexibleParameters()
	{
		return _flexibleParameters;
	}

	public boolean hasParameterValues(String key)
	{
		return _uploaderMap.containsKey(key);
	}

	public boolean isClosed()
	{
		return _isClosed;
	}

	public boolean isDebug()
	{
		return log.isLoggable(Level.FINE);
	}

	public boolean isMonitorInfo()
	{
		return false;
	}

	public boolean isZip()
	{
		return _zip;
	}

	public void printElapsedTime(String key)
	{
		if (isDebug())
		{
			long time = System.currentTimeMillis();
			long oldTime = _timers.get(key).longValue();
			debug(key + ": " + (time - oldTime) + " ms");
		}
	}

	public void setHttpServletRequest(HttpServletRequest req)
	{
		_req = req;
	}

	
	/**
	 * The Content-Encoding header is set only when zip is true.
	 */
	public void setZip(boolean zip)
	{
		_zip = zip;
		if (zip)
		{
			_resp.setHeader("Content-Encoding", "gzip");
		}
	}

	public void startTimer(String key)
	{
		long time = System.currentTimeMillis();
		if (_timers == null)
		{
			_timers = new HashMap<>();
		}
		_timers.put(key, Long.valueOf(time));
	}

	public void write(byte[] buffer, int cnt) throws IOException
	{
		// Writes the first cnt bytes of buffer; a cnt of zero changes nothing but still counts as
		// a write call.
		_hasBody = ((_hasBody) || (cnt > 0));
		_bytesWritten += cnt;
		if (_zip)
		{
			if (_gzipoutputstream == null)
			{
				_gzipoutputstream = new GZIPOutputStream(_out);
			}
			_gzipoutputstream.write(buffer, 0, cnt);
		} else
		{
			_out.write(buffer, 0, cnt);
		}
	}

	public void write(OWAResults results)
	{
		// Character results are read in chunks of 8192 chars and each chunk is encoded by
		// write(String); read errors are logged, not thrown, and the reader is closed in every
		// case.
		if (results.isClob())
		{
			Reader reader = null;
			char[] buff = new char[8192];
			String s = null;
			try
			{
				reader = results.getCharacterStream();
				int cnt;
				while ((cnt = reader.read(buff)) != -1)
				{
					s = new String(buff, 0, cnt);
					write(s);
				}
			} catch (EOFException e)
			{
				// End of stream is logged only at finest, unlike other I/O or SQL failures, which
				// are logged as severe.
				log.finest(e);
			} catch (IOException e)
			{
				log.severe(e);
			} catch (SQLException e)
			{
				log.severe(e);
			} finally
			{
				Closeables.close(reader);
			}
		} else
		{
			try
			{
				write(results.getContent());
			} catch (UnsupportedEncodingException e)
			{
				log.severe(e);
			} catch (IOException e)
			{
				log.severe(e);
			}
		}
	}

	public void write(String s) throws UnsupportedEncodingException, IOException
	{
		// Null or empty strings write nothing and do not mark the response as having a body.
		if (!NullOrEmpty.nullOrEmpty(s))
		{
			byte[] bytes = Text.getBytes(s);
			_hasBody = ((_hasBody) || (bytes.length > 0));
			_bytesWritten += bytes.length;
			if (_zip)
			{
				if (_gzipoutputstream == null)
				{
					_gzipoutputstream = new GZIPOutputStream(_out);
				}
				_gzipoutputstream.write(bytes);
			} else if (s != null)
			{
				_out.write(bytes);
			}
		}
	}

	private void cleanupConnection()
	{
		_cleanup.cleanup(_conn);
	}

	private void debugRequest(HttpServletRequest req)
	{
		if (isDebug())
		{
			debug("\n==== Processing Request: ====\n");
			debug(req.toString());
		}
	}

	/**
	 * Worked examples: a GET of "/100/1" with no query string splits into ["", "100", "1"], so the
	 * procedure becomes "f" and p=100:1 is added. A path ending in "/" uses the misc.defaultPage
	 * setting (default "apex"): its query parameters are added and its decoded path becomes the
	 * procedure. "/!pkg.proc" gives "pkg.proc".
	 */
	private String getProcedureName(HttpServletRequest req)
	{
		String path = getPath(req);
		String rawProc = path.substring(path.lastIndexOf("/") + 1);
		String[] parts = path.split("/");
		String queryString = req.getQueryString();
		if ((parts.length == 3) && (queryString == null) && (req.getMethod().equals("GET")))
		{
			rawProc = "f";
			addValue("p", parts[1] + ":" + parts[2]);
		} else if ((rawProc == null) || (rawProc.equals("")))
		{
			String defaultPage = _conf.get("misc.defaultPage", "apex");
			if (isDebug())
			{
				debug("Using default page: " + defaultPage);
			}
			QueryString query = QueryString.parse(defaultPage);
			for (String name : query)
			{
				Iterable<String> values = query.values(name);
				for (String value : values)
				{
					addValue(name, value);
					if (isDebug())
					{
						debug("Adding query parameter parsed from defaultPage: " + name + ": " + value);
					}
				}
			}
			rawProc = URLEncoding.decode(query.path());
		}
		// A leading "!" marks flexible parameters (see usesFlexibileParameters); it is removed so
		// the returned name has no prefix.
		if (rawProc.startsWith("!"))
		{
			rawProc = rawProc.substring(1);
		}
		log.fine("Using Procedure:" + rawProc);
		return rawProc;
	}

	private boolean usesFlexibileParameters(HttpServletRequest req)
	{
		String path = getPath(req);
		// True only when the "!" comes right after the context path, as in "/!pkg.proc".
		if (path.startsWith("/!"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Removes the context path from the still-encoded request URI; with context "/ords",
	 * "/ords/100/1" becomes "/100/1".
	 */
	static String getPath(HttpServletRequest req)
	{
		String path = req.getRequestURI();
		path = path.substring(req.getContextPath().length());
		return path;
	}
}
