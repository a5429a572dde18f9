package oracle.dbtools.common.jdbc;

import java.sql.PreparedStatement;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCallImpl;
import oracle.dbtools.common.util.Log;

/**
 * A call statement prepared in a transaction; it binds and reads parameters by name.
 */
class JDBCCallImpl extends BindableCallImpl implements JDBCCall
{
    JDBCCallImpl(final PreparedStatement preparedStatement, final Statement stmt)
    {
        super(LOG, preparedStatement, stmt, Immutables.maps());
    }

    /**
     * One adaptor around this class's logger, shared by every call.
     */
    private static final LegacyLoggingAdaptor LOG = new LegacyLoggingAdaptor(Log.get(JDBCCallImpl.class));
}
