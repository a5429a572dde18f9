package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.stmt.jdbc.BindableCall;

/**
 * A call statement prepared in a {@link oracle.dbtools.common.txn.Transaction}.
 */
public interface JDBCCall extends BindableCall
{
}
