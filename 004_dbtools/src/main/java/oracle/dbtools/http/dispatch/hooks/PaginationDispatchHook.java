package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A dispatch hook for read requests that uses the attributes of the dispatch score
 * to execute pagination prior to the servlet being invoked.
 * 
 * <p>
 * The decision to trigger pagination is based upon whether the dispatch score
 * implements {@link HasCommonMetaData} and its common metadata has the value
 * <code>true</code> for <code>paginated()</code>.
 * </p>
 * 
 *
 */
@Provides
@Priority(DispatchHookOrder.PAGINATION)
public class PaginationDispatchHook extends DispatchHookBase implements DispatchHook {

	@Inject PaginationDispatchHook(PaginatedRequests pagination) {
		this.pagination = pagination;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchScore score=score(request);
		// Only read methods are paginated, and only when the route is marked paginated and the
		// request carries pagination.
		if(HttpMethod.isRead(request.getMethod())&&isPaginated(score)&&pagination.hasPagination(request)){
			// The returned request replaces the original for the rest of dispatch.
			return pagination.modify(request);
		}
		// Non matching requests pass through unchanged.
		return request;
	}

	private boolean isPaginated(DispatchScore score) {
		// Scores without common metadata are never paginated.
		if(score instanceof HasCommonMetaData){
			return ((HasCommonMetaData)score).common().paginated();
		}
		return false;
	}

	private final PaginatedRequests pagination;
}
