package oracle.dbtools.common.util;

import java.util.Set;

/**
 * Something whose contents are reached by a set of keys.
 *
 * @param <K>
 *            the class of keys
 */
public interface HasKeys<K>
{
    /**
     * Takes Object, as Map.containsKey does, so any key may be asked about.
     */
    boolean containsKey(Object key);

    Set<K> keySet();
}
