/*
 * Stores an uploaded multipart file in the database for an APEX request and records the stored
 * name as a request value. processFile asks checkDocMethod which path applies. A custom document
 * table gets a direct INSERT through processDocTable. The default table with an APEX release of 4
 * or later goes through apex_util.set_blob, which can also unpack a zip so that each entry is
 * stored separately. Both paths copy the upload into a temporary Blob from the connection in ctx,
 * and every statement, blob and stream opened here is closed in a finally block.
 */
package oracle.dbtools.apex.hooks.fileUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.listener.icap.ICAPScan;
import oracle.jdbc.OracleCallableStatement;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemStream;

public class ApexFileLoader implements IFileUploadProcessor {

	private static final String BLOB_CONTENT_TYPE = "BLOB";
	private static final String APEX_UTIL_CHECK = "select  version_no from apex_release";
	/**
	 * Nine positional binds: 1 is the OUT value returned by set_blob, and 2 to 9 are filled by
	 * insertApexFileUtil in the order listed here.
	 */
	private static final String LOB_LOC = "begin ? := apex_util.set_blob(p_file_name=>?,p_mime_type=>?,p_blob_content=>?,p_item_id=>?,p_application_id=>?, p_page_id=>?, p_session_id=>?, p_request=>? ); end;";
	/**
	 * The %s is replaced with the document table name; the RETURNING target is the seventh bind,
	 * after the six named inputs, which is why processDocTable reads index 7.
	 */
	private static final String DOC_INSERT = " BEGIN INSERT INTO %s (name, mime_type, content_type, dad_charset, last_updated, blob_content,DOC_SIZE) "
			+ " VALUES (:docname,:mimetype,:content_type,:charset,sysdate,:blob_content,:doc_size) "
			+ " RETURNING name into ?; end; ";

	enum WHICH_DOC_METHOD {
		APEX, DOC
	};

	private static Log LOG = Log.get(ApexFileLoader.class);
	// TODO need to pickup from event variable in ctx
	private final static String DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA = "FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$";
	private final static String DEFAULT_OWA_DOC_TABLE_NAME = "WWV_FLOW_FILE_OBJECTS$";
	/**
	 * getApexVersion does not log SQL errors with this code, since apex_release may not exist;
	 * other SQL errors are logged as warnings.
	 */
	private final static int DOES_NOT_EXIST_ERROR_CODE = 942;

	@Override
	public IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file)
			throws IOException {
		// A SQLException from either path leaves DECLINED, while an IOException propagates to the
		// caller instead.
		IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
		WHICH_DOC_METHOD chosenMethod = checkDocMethod(ctx);
		if (chosenMethod == WHICH_DOC_METHOD.APEX) {
			try {

				processApexFileUtil(ctx, paramName, id, file);
				ret = IProcessor.STATUS.HANDLED;
			} catch (SQLException e) {
				LOG.severe(e);
			}
		} else if (chosenMethod == WHICH_DOC_METHOD.DOC) {
			try {
				processDocTable(ctx, paramName, id, file);
				ret = IProcessor.STATUS.HANDLED;
			} catch (SQLException e) {
				LOG.severe(e);
			}
		}
		return ret;
	}

	private synchronized WHICH_DOC_METHOD checkDocMethod(ModApexContext ctx) {
		// the owa doc table setting takes precedence over the apex one;
		// apex util is used only for the default table and apex 4.0+
		String owaTableDoc = getOWADocTable(ctx);
		if ((!owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA)
				&& !owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME))) {
			return WHICH_DOC_METHOD.DOC;
		}
		// Example: a configured table "MYSCHEMA.DOCS" returns DOC before any query; with no table
		// set, version "4.2.5" gives 4 and returns APEX, and "3.2" gives DOC.
		if (getApexVersion(ctx) >= 4) {
			return WHICH_DOC_METHOD.APEX;
		}
		return WHICH_DOC_METHOD.DOC;
	}

	private int getApexVersion(ModApexContext ctx) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays 0 when the query fails or returns an empty version, which sends checkDocMethod to
		// the DOC path.
		int verNum = 0;
		try {
			// if this fails go though doc path
			ps = ctx.getConnection().prepareStatement(APEX_UTIL_CHECK);
			rs = ps.executeQuery();
			rs.next();
			String version = rs.getString(1);
			if (version != null && version.length() > 0) {
				// Keeps only the digits before the first dot, so "5.1.4" parses to 5.
				verNum = Integer.parseInt(version.substring(0, version.indexOf(".")));
			}
		} catch (SQLException e) {
			if (e.getErrorCode() != DOES_NOT_EXIST_ERROR_CODE) {
				LOG.warning(e);
			}
			// fall back to the doc table path on error
		} finally {
			Closeables.close(rs, ps);
		}
		return verNum;
	}
	
	private void processDocTable(ModApexContext ctx, String paramName, String id, FileItemStream file) throws SQLException, IOException {
		
		String sql = String.format(DOC_INSERT, getOWADocTable(ctx));
		CallableStatement stmt = null;
		Blob blob = null;
		try {
			stmt = ctx.getConnection().prepareCall(sql);
			OracleCallableStatement cs = (OracleCallableStatement) stmt;
			// The stored name is "F", a random non-negative int and "/" before the bare file name,
			// e.g. "F123456/report.pdf", so repeated uploads of the same file get distinct names.
			cs.setStringAtName("docname", "F" + Identifiers.rng().nextInt(Integer.MAX_VALUE) + "/" + getFileName(file));
			// The context's mime mapping for the file name wins; the content type sent with the
			// upload is only the fallback.
			String type = ctx.getMimeType(getFileName(file));
			if (type == null) {
				type = file.getContentType();
			}
			cs.setStringAtName("mimetype", type);
			cs.setStringAtName("content_type", BLOB_CONTENT_TYPE);
			cs.setStringAtName("charset", Text.defaultEncoding());
			blob = getBlob(ctx, file);
			cs.setBlobAtName("blob_content", blob);
			// The size is read from the blob after the full copy, not from any upload header.
			cs.setLongAtName("doc_size", blob.length());
			cs.registerOutParameter(7, Types.VARCHAR);
			cs.execute();
			String newFileName = cs.getString(7);
			// The name returned by the INSERT, not the client's file name, becomes the value
			// stored under paramName.
			ctx.addValue(paramName, newFileName);
		} finally {
			Closeables.close(blob, stmt);
		}
	
	}
	
	private String getOWADocTable(ModApexContext ctx) {
		// owa.docTable takes precedence over apex.docTable, and the schema-qualified default table
		// is used when neither is set.
		return ctx.getConfiguration().get("owa.docTable", ctx.getConfiguration().get("apex.docTable", DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA)); 
	}
	
	private void processApexFileUtil(ModApexContext ctx, String paramName, String id, FileItemStream file)
			throws IOException, SQLException {
		String fName = getFileName(file);
		String cType = file.getContentType();
		// Unzipping needs both the request "unzip" and a name ending in ".zip"; otherwise a zip is
		// stored as one file.
		boolean unzip = "unzip".equals(ctx.getParameter("p_request")) && fName.endsWith(".zip");

		ctx.debug("FILE: " + fName);
		ctx.debug("TYPE: " + cType);
		ctx.debug("UNZIP:" + unzip);

		FileItemHeaders headers = file.getHeaders();
		// Header values only go to the debug output, and nothing below depends on them.
		Iterator<String> names = headers == null ? null : headers.getHeaderNames();
		String name = null;
		while (names != null && names.hasNext()) {
			name = names.next();
			ctx.debug("--" + name + "=" + headers.getHeader(name));
		}

		// An empty file name stores nothing, yet processFile still reports HANDLED.
		if (fName != null && !fName.equals("") && !unzip) {
			
			Blob blob = null;
			try {
				blob = getBlob(ctx, file);
				String type = ctx.getMimeType(getFileName(file));
				if (type == null) {
					type = file.getContentType();
				}
				// TODO what if no p_flow_step_id
				insertApexFileUtil(ctx, paramName, id, fName, blob, type);
			} finally {
				Closeables.close(blob);
			}
		} else if (fName != null && !fName.equals("") && unzip) {
			ZipInputStream zin = null;
			try {
				zin = new ZipInputStream(file.openStream());
				ZipEntry entry;
				// TODO what to do for folders
				while ((entry = zin.getNextEntry()) != null) {
					Blob blob = null;
					try {
						blob = getBlobFromZip(ctx, zin, entry);
						String type = ctx.getMimeType(entry.getName());
						if (type == null) {
							// Entries without a known mime mapping are stored as generic binary
							// data.
							type = "application/octet-stream";
						}
						// TODO what if no p_flow_step_id
						insertApexFileUtil(ctx, paramName, id, entry.getName(), blob, type);
					} finally {
						Closeables.close(blob);
					}
				}
			} finally {
				Closeables.close(zin);
			}
		}
	}

	private void insertApexFileUtil(ModApexContext ctx, String paramName, String id, String fName, Blob blob, String type)
			throws IOException, SQLException {
		OracleCallableStatement stmt = null;
		try {
			stmt = (OracleCallableStatement) ctx.getConnection().prepareCall(
					LOB_LOC);
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setString(2, fName);
			stmt.setString(3, type);
			stmt.setBlob(4, blob);
			stmt.setString(5, id);
			stmt.setString(6, ctx.getParameter("p_flow_id"));
			stmt.setString(7, ctx.getParameter("p_flow_step_id"));
			stmt.setString(8, ctx.getParameter("p_instance"));
			stmt.setString(9, ctx.getParameter("p_request"));
			stmt.execute();
			// The value returned by set_blob is added under paramName before the parameters are
			// cleared and the statement is closed.
			ctx.addValue(paramName, stmt.getString(1));
			stmt.clearParameters();
		} catch (SQLException e) {
			// The error is reported to the context first and then rethrown, so processFile logs it
			// and returns DECLINED.
			ctx.handleError(e);
			throw e;
		} finally {
			Closeables.close(stmt);
		}
	}

	private Blob getBlobFromZip(ModApexContext ctx, ZipInputStream zin, ZipEntry entry) throws SQLException, IOException {
		OutputStream blobOutput = null;
		InputStream bufferStream = null;
		BufferHandle buffer = null;
		try {
			// Buffering the ZipInputStream reads only to the end of the current entry, because its
			// reads report end of stream there; the next getNextEntry call then moves on.
			buffer = Buffers.buffer(zin);
			Blob blob = ctx.getConnection().createBlob();
			blobOutput = blob.setBinaryStream(1);
			bufferStream = buffer.getStream();
			StreamCopy.drain(bufferStream, blobOutput);
			return blob;
		} finally {
			Closeables.close(blobOutput, bufferStream, buffer);
		}
	}

	/**
	 * Keeps the text after the last backslash, or failing that after the last slash, so
	 * "C:\docs\a.txt" becomes "a.txt"; a separator found only at index 0 is not stripped.
	 */
	private String getFileName(FileItemStream file) {
		String fName = file.getName();
		if (fName.indexOf("\\") > 0) {
			fName = fName.substring(fName.lastIndexOf("\\") + 1);
		} else if (fName.indexOf("/") > 0) {
			fName = fName.substring(fName.lastIndexOf("/") + 1);
		}
		return fName;
	}

	private Blob getBlob(ModApexContext ctx, FileItemStream file) throws IOException, SQLException {
		
		// The upload stream is wrapped by the ICAP scanner, and only what it returns is copied
		// into a new temporary blob; the caller owns the blob and must close it.
		ICAPScan scanner = new ICAPScan(ctx.getLog(), ctx.getConfiguration());
		OutputStream out = null;
		InputStream in = null;
		try {
			in = scanner.scanStream(file.openStream());
			Blob blob = ctx.getConnection().createBlob();
			out = blob.setBinaryStream(1);
			StreamCopy.drain(in, out);
			return blob;
		} finally {
			Closeables.close(in, out);
		}
	}
}
