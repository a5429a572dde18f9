/*
 * Exposes a call's outcome as a name-to-value map with typed lookup, the originating call and row
 * counts.
 */
package oracle.dbtools.common.stmt.jdbc;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.TypedLookup;

public interface BindableCallResults extends ImmutableMap<String, Object>, TypedLookup {
    BindableCall call();

    int[] rowsAffected();

    @Override
    Object get(Object key);

    <V> V get(Object key, Class<V> type);
}
