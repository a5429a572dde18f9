/*
 * Describes a request matched to a database-defined module. It combines the MetaDataScore for the
 * matched template, the module's JDBCDispatchMetaData, and the resource generator's metadata. Most
 * getters forward to the wrapped score. handler() dispatches the request again against the module,
 * which yields either the handler-level score or a method-not-allowed error.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.data.common.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rest.resource.cache.CacheableScore;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;

class JDBCResourceHandlerScore extends DispatchScoreBase implements ResourceHandlerScore , CacheableScore {
	private final ResourceGeneratorMetadata resourceGeneratorMetadata;
	private final JDBCDispatchMetaData metadata;
	private final MetaDataScore score;

	JDBCResourceHandlerScore(ResourceGeneratorMetadata resourceGeneratorMetadata, JDBCDispatchMetaData metadata,
			MetaDataScore score) {
		// The base type is taken from the wrapped score, so super.compareTo ranks this score the
		// same way the wrapped one would be ranked.
		super(score.type());
		this.resourceGeneratorMetadata = resourceGeneratorMetadata;
		this.metadata = metadata;
		this.score = score;
	}

	public Iterable<String> allowedOrigins() {
		// A LinkedHashSet puts generator origins first and drops duplicates. For example,
		// generator {a,b} and score {b,c} give [a,b,c].
		Set<String> allowed = new LinkedHashSet<>();
		Iterables.add(allowed, resourceGeneratorMetadata.allowedOrigins());
		Iterables.add(allowed, score.allowedOrigins());
		return allowed;
	}

	/* (non-Javadoc)
	 * @see oracle.dbtools.dispatch.DispatchScoreBase#common()
	 */
	@Override
	public CommonMetaData common() {
		return score.common();
	}

	/* (non-Javadoc)
	 * @see oracle.dbtools.dispatch.DispatchScoreBase#compareTo(oracle.dbtools.dispatch.DispatchScore)
	 */
	@Override
	public int compareTo(DispatchScore o) {
		int diff = super.compareTo(o);
		// scores equal... compare further
		if (diff == 0) {
			// When the base comparison ties, the wrapped MetaDataScore decides the order against
			// o.
			diff = this.score.compareTo(o);
		}
		return diff;
	}

	@Override
	public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {

		// The module metadata dispatches the request again to pick a handler. A result that
		// carries allowed methods means the path matched but the HTTP method did not.
		final DispatchScore score = metadata.canDispatch(request);
		if (score instanceof HasAllowedMethods) {
			throw new MethodNotAllowedException(((HasAllowedMethods) score).allowedMethods());
		}
		// Any other result is cast to this class, so a different score type here would throw
		// ClassCastException.
		final JDBCResourceHandlerScore match = (JDBCResourceHandlerScore) score;
		return match;
	}

	@Override
	public boolean isMatch() {
		return true;
	}

	@Override
	public Object key() {
		// The key is the module id of the chosen resource, so scores for different handlers in the
		// same module share a key.
		JDBCChosenResource chosen = (JDBCChosenResource) score.handle();
		return chosen.moduleId();
	}

	/* (non-Javadoc)
	 * @see oracle.dbtools.dispatch.DispatchScoreBase#pattern()
	 */
	@Override
	public RoutePattern pattern() {
		return score.pattern();
	}

	public CrossOriginSharingPolicy policy() {
		return score.policy();
	}

	@Override
	public ResourceGeneratorMetadata resourceGeneratorMetadata() {
		return resourceGeneratorMetadata;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCResourceHandlerScore [score=");
		builder.append(score);
		builder.append("]");
		return builder.toString();
	}

	/* (non-Javadoc)
	 * @see oracle.dbtools.dispatch.DispatchScoreBase#value()
	 */
	@Override
	public Dispatchable<ServletRequest> value() {
		// The value is the module metadata, not the wrapped score, which lets handler() dispatch
		// against the whole module.
		return this.metadata;
	}

}
