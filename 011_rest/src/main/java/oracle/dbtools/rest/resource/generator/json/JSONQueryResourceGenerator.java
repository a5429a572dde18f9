/*
 * Serves a multi-row JSON resource with page-offset pagination, as its ResourceGeneratorPagination
 * annotation declares. service binds the query to the request and starts pagination from the
 * request and the handler's pagination metadata. It then runs the query and hands the result set
 * and pagination state to LegacyQueryResource, which writes the response. SQL errors are
 * translated through ResourceGeneratorErrors, and the result set and statement are closed in the
 * finally block.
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
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;

@Provides
@Named(value="json/query")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_QUERY_LABEL"),
description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_QUERY_DESCRIPTION"),
example="select * from emp"
)
@ResourceGeneratorPagination(PaginationStrategy.PAGE_OFFSET)
public class JSONQueryResourceGenerator implements ResourceGenerator {

	private final LegacyQueryResource generator;

	private final JDBCResources jdbc;

	private final Pagination pagination;

	@Inject
	JSONQueryResourceGenerator(JDBCResources jdbc, LegacyQueryResource generator, Pagination pagination) {

		this.jdbc = jdbc;

		this.generator = generator;

		this.pagination = pagination;

	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		BindableQuery stmt = null;

		ResultSet rs = null;

		try {

			stmt = jdbc.query(metadata, request);

			// The pagination state is taken from the request and the handler's pagination settings
			// before the query runs. Any exception other than SQLException passes out of service
			// untranslated, though the finally block still closes the statement.
			PaginationState state = pagination.startPagination(request, metadata.pagination());
			
			rs = stmt.executeQuery();


			// rs stays open only until generate returns, because the finally block closes it next.
			generator.generate(request, response, rs, state);


		} catch (SQLException e) {

			throw ResourceGeneratorErrors.getInstance().handle(e);

		} finally {

			Closeables.close(rs, stmt);

		}

	}

}
