/*
 * Injected factory for JDBC resource builders. The constructor bundles the log, JSON streams,
 * identifiers, result-set helper and pagination into one Dependencies object. That object is
 * shared by every item, callable item or collection builder this factory returns, and each call
 * returns a fresh builder.
 */
package oracle.dbtools.rest.resource.jdbc;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

@Provides
public class JDBCCollectionResourcesProvider implements JDBCCollectionResources {

	@Inject
	JDBCCollectionResourcesProvider(Log log,
			JSONStreams json,
			ResourceIdentifiers ids,
			ResultSets resultSets,
			Pagination pagination) {
		// A single Dependencies instance is built here and handed to every builder this provider
		// creates.
		deps = new Dependencies(log,json,ids,resultSets,pagination);
	}

	@Override
	public JDBCItemResource.Builder item() {
		return new JDBCItemResourceImpl.Builder(deps);
	}

	@Override
	public JDBCCallableItemResource.Builder callItem() {
		return new JDBCCallableItemResourceImpl.Builder(deps);
	}

	@Override
	public JDBCCollectionResource.Builder collection() {
		return new JDBCCollectionResourceImpl.Builder(deps);
	}


	private final Dependencies deps;

}
