package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;

/**
 * A query prepared in a {@link oracle.dbtools.common.txn.Transaction}.
 */
public interface JDBCQuery extends BindableQuery
{
}
