/*
 * Decides whether any servlet known to the service locator can dispatch a request. The constructor
 * gathers servlets once and declares each one's routes in a shared pattern set so that clashing
 * patterns are caught. It hands the accepted servlets to a DispatchableChooser, and matches then
 * reports whether the dispatcher that chooser picks scores a match.
 */
package oracle.dbtools.url.mapping.node;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.ServiceLocator;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MetaDataFactory;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.RequestMapperImpl;

/**
 * Matches a request if any of the servlets registered with the
 * service locator can be chosen to dispatch it.
 *
 */
@ApplicationScoped
@Provides(NodeMapper.class)
public class NodeMapper extends RequestMapperImpl {

	/**
	 * Built once in the constructor from the collected list; every call to matches consults this
	 * same chooser.
	 */
	private final DispatchableChooser<ServletRequest> chooser;
	
	@Inject
	NodeMapper(Log log, ServiceLocator locator, MetaDataFactory metadata, RoutePatterns routes, DispatchableServletDependencies deps) {		
		super(ANY_ROUTE);
		
		// This pattern set is used only to catch clashing routes while servlets are collected, and
		// it is not kept after construction.
		RoutePatternSet.Builder<PathTemplateMetaData> declaredRoutes = routes.patternSet(PathTemplateMetaData.class);

		// Collect all the servlets with the metadata derived from
		// their types
		List<DispatchableServlet> servlets = new ArrayList<>();
		// The three annotated loops run in this order, so when two servlets declare equivalent
		// patterns, the one found first keeps its routes and the later one is logged and left out.
		for (Servlet servlet : locator.acquireAll(Servlet.class, DependencyConstraints.NO_CONSTRAINTS, true)) {
			if (!servlet.getClass().isAnnotationPresent(Dispatches.class)) continue; // only @Dispatches servlets have routes
			DispatchMetaData servletMetadata = metadata.forType(servlet.getClass());
			// Skip servlets whose routes duplicate an already declared pattern
			if (addRoutes(log, declaredRoutes, servlet.getClass(), servletMetadata)) {
				servlets.add(new DispatchableServletAdaptor(servletMetadata, servlet, deps));
			}
		}		

		for (HttpServlet servlet : locator.acquireAll(HttpServlet.class, DependencyConstraints.NO_CONSTRAINTS, true)) {   
			if (!servlet.getClass().isAnnotationPresent(Dispatches.class)) continue; // only @Dispatches servlets have routes
			DispatchMetaData servletMetadata = metadata.forType(servlet.getClass());
			// Skip servlets whose routes duplicate an already declared pattern
			if (addRoutes(log, declaredRoutes, servlet.getClass(), servletMetadata)) {
				servlets.add(new DispatchableServletAdaptor(servletMetadata, servlet, deps));
			}
		}   
		
		for (HttpServletBase servlet : locator.acquireAll(HttpServletBase.class, DependencyConstraints.NO_CONSTRAINTS, true)) {
			if (!servlet.getClass().isAnnotationPresent(Dispatches.class)) continue; // only @Dispatches servlets have routes
			DispatchMetaData servletMetadata = metadata.forType(servlet.getClass());
			// Skip servlets whose routes duplicate an already declared pattern
			if (addRoutes(log, declaredRoutes, servlet.getClass(), servletMetadata)) {
				servlets.add(new DispatchableServletAdaptor(servletMetadata, servlet, deps));
			}
		}	
	
		// These are added as they are: they need no @Dispatches annotation and their routes never
		// enter declaredRoutes, so they are not checked for clashes.
		for (DispatchableServlet servlet : locator.acquireAll(DispatchableServlet.class, DependencyConstraints.NO_CONSTRAINTS, true)) {
			servlets.add(servlet);
		}		
				
		this.chooser = new DispatchableChooser<ServletRequest>(log, servlets);
	}
	
	@Override
	public boolean matches(ServletRequest request) {
		
		// Only whether the chosen dispatcher's score is a match matters here, not which servlet
		// was chosen.
		ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
		DispatchScore score = chosen.score();
		if (score.isMatch()) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the servlet's routes to the shared set and returns true; on a clash it returns false,
	 * so the caller leaves that servlet out of the chooser.
	 */
	private boolean addRoutes(Log log, RoutePatternSet.Builder<PathTemplateMetaData> declaredRoutes, Class<?> provider, DispatchMetaData servletMetadata) {
		try {
			declaredRoutes.add(servletMetadata.routes());
			return true;
		} catch (DuplicateRoutePatternException e) {
			// The exception carries both the clashing pattern and the metadata that already
			// declared it, so the log can name both owners.
			RoutePattern duplicate = e.duplicate();
			PathTemplateMetaData existing = (PathTemplateMetaData) e.target();
			log.severe(
"***\n"+
"*** Ignoring servlet: " + provider + " because it defines a @PathTemplate pattern: " + duplicate + " which is equivalent to a pattern already defined by: " + existing + " ***\n" +
"***");
			log.severe(e.toString());
			return false;			
		}
		
	}
	
}
