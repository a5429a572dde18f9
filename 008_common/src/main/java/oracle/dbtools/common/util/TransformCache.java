package oracle.dbtools.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Remembers the results of a {@link Transform}, so each input is transformed once until it is
 * removed or the cache is cleared.
 */
public class TransformCache<X, Y> implements Transform<X, Y>
{
    /**
     * A cache that also remembers null results.
     */
    public TransformCache(Transform<X, Y> transform)
    {
        this(transform, true);
    }

    /**
     * @param transform makes the value of an input
     * @param cacheNulls whether a null result is remembered; when false it is made again on the
     *            next request
     */
    public TransformCache(Transform<X, Y> transform, boolean cacheNulls)
    {
        this.transform = transform;
        this.cacheNulls = cacheNulls;
    }

    /**
     * The cached value of the input, made by the transform when it is not cached yet.
     */
    @Override
    public Y apply(X value)
    {
        // A missing entry also reads as null, so null results are stored as the NULL marker;
        // ConcurrentHashMap takes no null values. A null input throws NullPointerException.
        Object cached = cache.get(value);
        if (cached != null)
        {
            return cached == NULL ? null : cast(cached);
        }
        // Not locked: two threads may run the transform for the same input at the same time.
        Y made = transform.apply(value);
        if (made != null || cacheNulls)
        {
            // putIfAbsent keeps the first result stored, and every caller then returns that one
            // rather than its own.
            Object existing = cache.putIfAbsent(value, made == null ? NULL : made);
            if (existing != null)
            {
                return existing == NULL ? null : cast(existing);
            }
        }
        return made;
    }

    /**
     * Forgets every cached value.
     */
    public void clear()
    {
        cache.clear();
    }

    /**
     * Forgets the cached value of the input.
     */
    public void remove(X value)
    {
        cache.remove(value);
    }

    /**
     * The number of cached values.
     */
    public int size()
    {
        return cache.size();
    }

    @SuppressWarnings("unchecked")
    private Y cast(Object value)
    {
        return (Y) value;
    }

    private final ConcurrentMap<X, Object> cache = new ConcurrentHashMap<>();

    private final boolean cacheNulls;

    private final Transform<X, Y> transform;

    private static final Object NULL = new Object();
}
