/*
 * Wraps a DispatchMetaData so that a matching request also carries resource generator metadata.
 * canDispatch acquires the request's JDBCResources service and delegates scoring to the wrapped
 * metadata. A score that does not match, or is not a MetaDataScore, is returned unchanged.
 * Otherwise the chosen resource's method and pattern form a cache key. The cache computes the
 * generator metadata once per key and returns it on later hits, and the result is wrapped in a
 * JDBCResourceHandlerScore. The cache sets no size or expiry limit, so entries last as long as
 * this object.
 */
package oracle.dbtools.rest.resource.jdbc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerKey;

/**
 * When dispatching, we need to provide a {@link JDBCResourceHandler}, which
 * will require {@link ResourceGeneratorMetadata}. Generating that metadata can
 * be expensive, so we cache the generators in a cache.
 *
 */
class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {

	JDBCDispatchMetaData(ServletRequests requests, DispatchMetaData metadata) {
		this.requests = requests;
		this.metadata = metadata;
		this.handlerCache = CacheBuilder.newBuilder().build();
	}

	@Override
	public DispatchScore canDispatch(final ServletRequest request) {
		final JDBCResources jdbcResources = jdbcResources(request);

		DispatchScore score = metadata.canDispatch(request);
		if (!score.isMatch() || !(score instanceof MetaDataScore)) {
			return score;
		}
		final MetaDataScore mdScore = (MetaDataScore) score;
		// The handle of a metadata match is cast to JDBCChosenResource; any other handle type
		// would throw ClassCastException.
		final JDBCChosenResource chosen = (JDBCChosenResource) mdScore.handle();
		final ResourceHandlerKey handlerKey = new ResourceHandlerKey(chosen.method(), chosen.pattern());
		try {
			// The loader runs only on a cache miss for this method and pattern key. Later requests
			// with the same key reuse the stored metadata without calling JDBCResources again.
			final ResourceGeneratorMetadata resourceGeneratorMetadata = handlerCache.get(handlerKey,
					new Callable<ResourceGeneratorMetadata>() {
						@Override
						public ResourceGeneratorMetadata call() throws Exception {
							return jdbcResources.generatorMetadata(chosen);
						}
					});
			return new JDBCResourceHandlerScore(resourceGeneratorMetadata, this, mdScore);
		} catch (ExecutionException e) {
			// A failure in the loader arrives wrapped in ExecutionException; its cause is rethrown
			// as an internal server error with no reasons.
			throw new InternalServerException(e.getCause(), new Reason[0]);
		}
	}

	@Override
	public String toString() {
		return metadata.toString();
	}

	/**
	 * Acquires the JDBC resources service for the given request.
	 */
	private JDBCResources jdbcResources(ServletRequest request) {
		return requests.services(request).acquire(JDBCResources.class);
	}

	private final Cache<ResourceHandlerKey, ResourceGeneratorMetadata> handlerCache;
	private final DispatchMetaData metadata;
	private final ServletRequests requests;
}
