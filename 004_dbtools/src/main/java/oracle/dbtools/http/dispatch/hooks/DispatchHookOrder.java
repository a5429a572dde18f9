package oracle.dbtools.http.dispatch.hooks;

/**
 * Defines ordering for built in hooks
 * 
 * <p>
 * The values here should be used as the <code>Priority</code> order for the built in
 * hooks. Each hook should implement only its mentioned responsibility although some
 * complementary function may be provided on <code>after</code> invocations, for example,
 * adding <code>Allow-Origin</code> headers to an <code>OPTIONS</code> response even
 * though that function is primarily a <code>before</code> hook function.
 * </p>
 * 
 *
 */
public interface DispatchHookOrder {
	
	/**
	 * Priorities descend from just below Integer.MAX_VALUE, one per hook; a higher value is meant
	 * to run earlier, so path validation comes first and pagination last.
	 */
	int PATH_VALIDATION=Integer.MAX_VALUE-1;
	int OPTIONS_METHOD=Integer.MAX_VALUE-2;
	int CONTENT_TYPE_VALIDATION=Integer.MAX_VALUE-3;
	int FRAME_OPTIONS=Integer.MAX_VALUE-4;
	int CORS_VALIDATION=Integer.MAX_VALUE-5;
	int TRANSPORT_VALIDATION=Integer.MAX_VALUE-6;
	int AUTHORIZATION_CONSTRAINTS=Integer.MAX_VALUE-7;
	int AUTHORIZATION=Integer.MAX_VALUE-8;
	/**
	 * Pagination is lowest, so it runs after the authorization hooks.
	 */
	int PAGINATION=Integer.MAX_VALUE-9;
}
