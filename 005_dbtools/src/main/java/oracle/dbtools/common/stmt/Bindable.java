package oracle.dbtools.common.stmt;

import java.sql.SQLException;
import java.util.Map;

/**
 * A prepared statement whose parameters are bound by name.
 */
public interface Bindable
{
    /**
     * Binds values to the parameters of the same names. Inbound parameters without a value are
     * left for later; they are bound to null just before the statement runs.
     *
     * @param params the values by parameter name
     * @return this
     * @throws SQLException if a value cannot be bound
     */
    Bindable bind(Map<String, ?> params) throws SQLException;
}
