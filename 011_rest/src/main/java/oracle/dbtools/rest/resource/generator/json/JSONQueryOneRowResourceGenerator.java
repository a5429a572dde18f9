/*
 * Serves a single-row JSON resource. It binds the handler's query to the request through
 * JDBCResources, runs it, and lets LegacyQueryOneRowResource write the response from the result
 * set. SQL failures are rethrown as the exception ResourceGeneratorErrors returns, and the result
 * set and statement are closed afterwards in either case.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;

@Provides
@Named(value="json/query;type=single")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_QUERY_SINGLE_LABEL"),
description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_QUERY_SINGLE_DESCRIPTION"),
example="select * from emp where empno = :id"
)
public class JSONQueryOneRowResourceGenerator implements ResourceGenerator {

	/**
	 * Writes the response from the open result set, so it must finish reading before service
	 * closes that set.
	 */
	private final LegacyQueryOneRowResource generator;

	private final JDBCResources jdbc;

	@Inject
	JSONQueryOneRowResourceGenerator(JDBCResources jdbc, LegacyQueryOneRowResource generator) {

		this.jdbc = jdbc;

		this.generator = generator;

	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		BindableQuery stmt = null;

		ResultSet rs = null;

		try {

			stmt = jdbc.query(metadata, request);

			rs = stmt.executeQuery();

			// Runs while rs is still open, since the finally block closes it right after. The
			// response writer is not closed here.
			generator.generate(request, response, rs);

		} catch (SQLException e) {

			throw ResourceGeneratorErrors.getInstance().handle(e);

		} finally {

			Closeables.close(rs, stmt);

		}

	}

}
