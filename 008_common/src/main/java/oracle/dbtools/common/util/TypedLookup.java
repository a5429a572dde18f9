package oracle.dbtools.common.util;

/**
 * Looks up values by key, converted to a requested type.
 */
public interface TypedLookup
{
    /**
     * The value for a key as the given type.
     *
     * @param key the key
     * @param type the type wanted
     * @param <V> the type wanted
     * @return the value, or null when there is none
     */
    <V> V get(Object key, Class<V> type);
}
