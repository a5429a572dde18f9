/*
 * Source of URL mappings; load returns null when it has none for the request.
 */
package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;

public interface URLMappingLoader
{
	public URLMapping load( ServletRequest request );

	public JDBCDataSource jdbcDataSource();
}
