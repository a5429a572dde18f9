/*
 * Streams the rows of a SQL query to the servlet response as CSV text. service gets a query bound
 * to the request from JDBCResources and runs it. It then appends one line per row, built by
 * commaSeparatedValues, which converts each column value and passes it through escape and
 * needsEscaping. No header row is written. SQL errors are rethrown as the exception that
 * ResourceGeneratorErrors returns.
 */
package oracle.dbtools.rest.resource.generator.csv;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

@Provides
@Named(value="csv/query")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "CSV_LABEL"),
description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "CSV_DESCRIPTION"),
example="select * from emp"
)
public class CSVQueryResourceGenerator implements ResourceGenerator {


	
	private static final Translatable LABEL = new TranslatableMessage(ResourceGeneratorMessages.class, "CSV_LABEL", "Query", new Object[0]);

	private final JDBCResources jdbc;

	@Inject
	public CSVQueryResourceGenerator(JDBCResources jdbc) {
		this.jdbc = jdbc;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		BindableQuery stmt = null;

		ResultSet rs = null;

		Writer writer = null;

		try {
			stmt = jdbc.query(metadata, request);

			rs = stmt.executeQuery();

			// Set before getWriter, because the servlet API ignores a charset set after the writer
			// has been obtained. If the query fails, no content type is set at all.
			response.setContentType(ContentTypes.CSV.mediaType());

			writer = response.getWriter();

			while (rs.next()) {

				String line = commaSeparatedValues(rs);

				writer.append(line);

			}

		} catch (SQLException e) {

			throw ResourceGeneratorErrors.getInstance().handle(e);

		} finally {

			// Runs whether the loop finished or threw. Any of the three that was never assigned is
			// still null here.
			Closeables.close(writer, rs, stmt);

		}

	}

	/**
	 * Builds one CSV line from the current row, with columns in result-set order, a comma between
	 * them and none after the last, and a closing '\n'. A null column leaves its field empty, so a
	 * row (7, null, 'x') gives "7,,x\n".
	 */
	private String commaSeparatedValues(ResultSet rs) throws SQLException {

		StringBuilder builder = new StringBuilder();

		int columnCount = rs.getMetaData().getColumnCount();

		for (int i = 1; i <= columnCount; i++) {

			Object value = rs.getObject(i);

			if (value != null) {

				// Timestamps are formatted by Timestamps.toString from their epoch milliseconds,
				// not by the driver's own toString.
				if (value instanceof java.sql.Timestamp) {

					value = Timestamps.toString(((Timestamp) value).getTime());

				}

				// Character-stream values are replaced by the string StreamCopy.string returns for
				// them. A read failure is rethrown as InternalServerException with no reasons.
				if (value instanceof Reader) {

					try {

						value = StreamCopy.string((Reader) value);

					} catch (IOException e) {

						throw new InternalServerException(e, new Reason[0]);

					}

				}

				// Escaping applies to every non-null value after these conversions, using its
				// toString.
				value = escape(value);

				builder.append(value);

			}

			if (i < columnCount) {

				builder.append(',');

			}

		}

		builder.append('\n');

		return builder.toString();

	}

	/**
	 * Wraps the text in double quotes when it holds a comma, quote, CR or LF, doubling each inner
	 * quote first. For example, say "hi" becomes "say ""hi""", while plain text such as abc is
	 * returned unchanged.
	 */
	private String escape(Object value) {

		String text = value.toString();

		if (needsEscaping(text)) {

			text = text.replace("\"", "\"\"");

			text = "\"" + text + "\"";

		}

		return text;

	}

	private boolean needsEscaping(String text) {

		// (?s) lets the search run across line breaks in multi-line values
		return text.matches("(?s).*[,\"\\r\\n].*");

	}

}
