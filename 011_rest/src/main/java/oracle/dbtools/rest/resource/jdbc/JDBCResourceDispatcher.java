/*
 * This servlet matches requests against REST modules read through the "ords" JDBC connection and
 * then serves them. The constructor builds a JDBCModuleMetadataLoader and places it inside a
 * ModulesChooser, which answers canDispatch by asking the loader for candidates. A separate
 * ModulesDispatcherDelegate handles the actual servicing.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The class is registered under both its own type and DispatchableServlet, so lookups by either
 * type resolve to it.
 */
@Provides({ JDBCResourceDispatcher.class, DispatchableServlet.class })
public class JDBCResourceDispatcher extends DispatchableServletBase {

	private final ModulesChooser chooser;
	private final ModulesDispatcherDelegate delegate;
	private final Log log;
	private final ExecutionTimers timers;

	private static final long serialVersionUID = -1051481474320948790L;

	@Inject
	JDBCResourceDispatcher(@Named("ords") Connection conn, Statements stmts, JDBCStatements jdbc,
			DispatchableServletDependencies deps,
			ResourceModulePatterns routes, ServletRequests requests,
			ResourceGenerators generators, JDBCDispatchHooks hooks,
			ResourceGenerators resourceGenerators) {
		super(deps);
		log = deps.log();
		timers = deps.timers();
		// The delegate receives the generators parameter, while the loader below receives
		// resourceGenerators; both have the type ResourceGenerators.
		delegate = new ModulesDispatcherDelegate(deps, generators);
		// The loader is created once per servlet and holds the injected connection for every
		// candidate query it makes.
		ResourceModuleLoader loader = new JDBCModuleMetadataLoader(conn, stmts, jdbc, routes, requests, hooks,
				resourceGenerators);
		// The chooser shares the log and timers taken from deps.
		chooser = new ModulesChooser(log, timers, loader);
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		// The chooser's score is returned without change, so any matching or ranking happens
		// inside the chooser and loader.
		DispatchScore chosen = chooser.canDispatch(request);
		return chosen;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Servicing is forwarded whole to the delegate; this servlet does no per-method work of
		// its own.
		delegate.service(request, response);
	}
}
