package oracle.dbtools.rest.resource.jdbc;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * Loads dispatch metadata for published REST handlers, grouping rows into modules, then templates,
 * then handlers.
 */
public class JDBCModuleMetadataLoader implements ResourceModuleLoader {
	private final Statement candidates;
	private final Connection conn;
	private final JDBCDispatchHooks hooks;
	private final JDBCStatements jdbc;
	private final ServletRequests requests;
	private final ResourceGenerators resourceGenerators;
	private final ResourceModulePatterns routes;

	/**
	 * Finds *potential* candidates for dispatch: the published handlers whose base
	 * path is a prefix of the request path, ordered by module, template and handler.
	 */
	final private static String CANDIDATES = "select module_id, template_id, base_path, pattern, priority, " +
			"privilege_name, upper(method) method, handler_id, source_type, items_per_page, pre_hook, " +
			"source source_head from user_ords_services where status = 'PUBLISHED' " +
			"and instr(:path,replace('/' || trim(both '/' from nvl(base_path,'')) || '/', '//','/'),1) = 1 " +
			"order by module_id, template_id, handler_id";

	JDBCModuleMetadataLoader(@Named("ords") Connection conn, Statements stmts, JDBCStatements jdbc,
			ResourceModulePatterns routes, ServletRequests requests, JDBCDispatchHooks hooks,
			ResourceGenerators resourceGenerators) {
		this.conn = conn;
		this.candidates = stmts.query().append(CANDIDATES).build();
		this.jdbc = jdbc;
		this.routes = routes;
		this.requests = requests;
		this.hooks = hooks;
		this.resourceGenerators = resourceGenerators;
	}

	@SuppressWarnings("resource")
	@Override
	public Iterable<Dispatchable<ServletRequest>> candidates(ServletRequest request) {
		final String path = path(request);
		// default, rather than leave null
		DispatchableResourceType resourceType = DispatchableResourceType.USER_DEFINED_RESOURCE;
		// Find the potential modules, for state machine
		List<Dispatchable<ServletRequest>> modules = new ArrayList<>();
		BindableQuery query = null;
		ResultSet rs = null;
		// State machine state
		Number currentModuleId = null;
		Number currentTemplateId = null;
		DispatchMetaData.Builder moduleMetadata = null;
		PathTemplateMetaData.Builder templateMetadata = null;
		List<ServiceRow> handlerMetadata = new ArrayList<>();
		try {
			final Map<String, Object> params = new LinkedHashMap<>();
			params.put("path", path);
			query = jdbc.query(conn, candidates);
			query.bind(params);
			rs = query.executeQuery();

			// Rows come sorted by module, template and handler, so a change in module or template
			// id means the previous group is complete. The sort order in CANDIDATES must be kept
			// for this to hold.
			while (rs.next()) {
				final String basePath = rs.getString("base_path");
				final String pattern = rs.getString("pattern");
				final Number moduleId = (Number) rs.getObject("module_id");
				final Number templateId = (Number) rs.getObject("template_id");
				final String sourceType = rs.getString("source_type");
				// check for out duplicate entries for OVERLOADED references, skip later
				// references
				if (sourceType != null && ("object/execute").equals(sourceType) && pattern != null) {
					Matcher m = OVERLOADED_METHOD.matcher(pattern);
					if (m.matches()) {
						// overloaded, skip additional rows
						continue;
					}
				}

				// In the join entries ordered by module id, template_id
				// Once that changes, add the module
				// Once the module is processed add the module to the collecting list.
				boolean nextModule = !moduleId.equals(currentModuleId);
				// A new module always starts a new template, even if the template id happens to
				// repeat across modules.
				boolean nextTemplate = nextModule || !templateId.equals(currentTemplateId);
				// Ensure the template metadata is known
				if (nextTemplate) {
					// Flush the previous template before its builder and handler list are
					// replaced. The handler list is cleared only after this, because it is reused
					// between templates.
					addTemplate(moduleMetadata, templateMetadata, handlerMetadata);
					currentTemplateId = templateId;
					RoutePattern route = routes.servicePattern(basePath, pattern);
					templateMetadata = PathTemplateMetaData.builder(route);
					handlerMetadata.clear();
				}
				// in case of new module id
				if (nextModule) {
					// Add the previous module if done.
					if (moduleMetadata != null) {
						// The previous module is added with the resource type found for it.
						moduleMetadata.type(resourceType);
						modules.add(new JDBCDispatchMetaData(requests, moduleMetadata.build()));
					}
					resourceType = DispatchableResourceType.USER_DEFINED_RESOURCE;
					// Build a new module metadata
					currentModuleId = moduleId;
					moduleMetadata = DispatchMetaData.builder();
					moduleMetadata.handle(moduleId);
					// Check for privilege
					String privilege = rs.getString("privilege_name");
					if (privilege != null) {
						moduleMetadata.requiresPrivilege(privilege);
					}
					// Add a pre-hook, if any
					String preHook = rs.getString("pre_hook");
					if (preHook != null) {
						DispatchHook hook = hooks.dispatchHook(preHook);
						moduleMetadata.hook(hook);
					}
				}
				String method = rs.getString("method");
				Number handlerId = (Number) rs.getObject("handler_id");
				// Object generator aka USER_ENABLED resource
				if (BuiltInResourceGenerators.isObjectGenerator(sourceType)) {
					// Once any handler has an object-generator source, the type stays USER_ENABLED
					// for the rest of the module.
					resourceType = DispatchableResourceType.USER_ENABLED_RESOURCE;
				}
				Object sourceHeadValue = rs.getObject("source_head");
				// Head of the handler source, at most 255 characters of a CLOB
				String sourceStr;
				if (sourceHeadValue instanceof Clob) {
					Clob sourceHeadClob = (Clob) sourceHeadValue;
					try {
						// getSubString takes a 1-based position and returns at most 255
						// characters, fewer if the CLOB is shorter. The CLOB is closed right after
						// reading so it is freed on every row.
						if (sourceHeadClob.length() != 0) {
							sourceStr = sourceHeadClob.getSubString(1, 255);
						} else {
							sourceStr = "";
						}
					} finally {
						Closeables.close(sourceHeadClob);
					}
				} else {
					// A null non-CLOB source becomes a single space, while an empty CLOB becomes
					// an empty string.
					sourceStr = " ";
					if (sourceHeadValue != null) {
						sourceStr = sourceHeadValue.toString();
					}
				}
				String sourceHead = sourceStr;
				PaginationMetadata pagination = pagination(sourceType, rs);
				handlerMetadata.add(
						new ServiceRow(moduleId, templateId, handlerId, method, sourceType, pagination, sourceHead));
			}
			// Add the last template and module, if any
			addTemplate(moduleMetadata, templateMetadata, handlerMetadata);
			if (moduleMetadata != null) {
				moduleMetadata.type(resourceType);
				modules.add(new JDBCDispatchMetaData(requests, moduleMetadata.build()));
			}
		} catch (SQLException e) {
			// A missing table or view may just mean the user_ords_services doesn't exist
			if (TABLE_VIEW_NOT_FOUND.equals(e.getSQLState()) && !ConnectionType.ORACLE.matches(conn)) {
				return Iterables.empty();
			}
			throw JDBCServletResponseExceptions.handle(e);
		} finally {
			// Closes the result set and query on success, on error and on the early return.
			Closeables.close(rs, query);
		}
		return modules;
	}

	/**
	 * Adds the template to the module metadata.
	 */
	private void addTemplate(DispatchMetaData.Builder moduleMetadata, PathTemplateMetaData.Builder templateMetadata,
			List<ServiceRow> handlerMetadata) {
		// Not ready
		if (moduleMetadata == null || templateMetadata == null || NullOrEmpty.nullOrEmpty(handlerMetadata)) {
			// Nothing is added for the first flush, before any row is read, or for a template with
			// no handlers.
			return;
		}

		final RoutePattern pattern = templateMetadata.build().pattern();

		// The template is editable if any of its handlers uses a non-read method
		Boolean editable = Boolean.FALSE;
		for (ServiceRow handler : handlerMetadata) {
			if (!HttpMethod.isRead(handler.method)) {
				editable = Boolean.TRUE;
			}
		}
		for (ServiceRow handler : handlerMetadata) {
			final JDBCChosenResource handle = new JDBCChosenResourceImpl(handler, pattern, editable);
			final MethodMetaData method = MethodMetaData.builder(handler.method)
					.pageSize((int) handler.pagination.limit())
					.handle(handle).pagination(handler.pagination.type()).build();
			templateMetadata.add(method);
		}
		moduleMetadata.pathTemplate(templateMetadata.build());
	}

	/**
	 * Creates the pagination metadata.
	 *
	 * @param generatorType
	 *            generator ID
	 * @param rs
	 *            the result set
	 *
	 * @return the pagination metadata
	 * @throws SQLException
	 *             in case of database access error
	 */
	private PaginationMetadata pagination(String generatorType, ResultSet rs) throws SQLException {
		// getInt returns 0 for a NULL items_per_page.
		int limit = rs.getInt("items_per_page");
		PaginationStrategy type = resourceGenerators.paginationStrategy(generatorType);
		return new PaginationMetadataImpl(limit, type);
	}

	/**
	 * Return the path info of the request
	 * @param request 
	 *            the servlet request
	 * @return the path info
	 */
	private String path(ServletRequest request) {
		// Assumes an HTTP request; any other ServletRequest fails with ClassCastException.
		UriRequest uri = UriRequest.uriRequest((HttpServletRequest) request);
		return uri.getPathInfo();
	}

	final private static String TABLE_VIEW_NOT_FOUND = "42X05";

	// Support overloaded method/nnn e.g cachetest/1
	final private static Pattern OVERLOADED_METHOD = Pattern.compile("^[^/]+/[1-9][0-9]*$");

}
