/*
 * Contract for item resources generated from a JDBC ResultSet. Its Builder narrows the inherited
 * setters to return this Builder, so chained calls stay typed. It also adds itemFilter and a build
 * that returns JDBCItemResource.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;

import oracle.dbtools.rest.resource.ItemResource;

public interface JDBCItemResource extends ItemResource<ResultSet> {

	public interface Builder extends ItemResource.Builder {

		JDBCItemResource build();

		@Override
		Builder editable(boolean editable);

		@Override
		Builder hasMetadata(boolean hasMetadata);

		@Override
		Builder ignoreFields(String... fields);

		@Override
		Builder includeKeyFields(boolean includeKeyFields);

		Builder itemFilter(ItemFilter itemFilter);

		@Override
		Builder keyFields(Iterable<String> fields);

		@Override
		Builder keyFields(String... fields);

		@Override
		Builder parent(String path);
	}

	@Override
	Builder modify();
}
