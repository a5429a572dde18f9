package oracle.dbtools.common.functions;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * A cache of values that may fail to load. A successful load stays cached until it is invalidated;
 * a failed load is cached as {@link Validity#INVALID} and is tried again only once the retry
 * duration has passed; a load that fails with one of the "not present" exception types gives
 * {@link Validity#NOT_PRESENT} and is not cached, so the value is looked for again next time.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public final class MaybeValidCache<K, V> implements AutoCloseable
{
    /**
     * Receives the entries that leave the cache when it is closed or when a failed entry is
     * replaced.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public interface RemovalListener<K, V>
    {
        /**
         * Called once for each removed entry.
         *
         * @param event the removed entry
         */
        void onRemoval(RemovalEvent<K, V> event);
    }

    /**
     * An entry that left the cache.
     *
     * @param <K> the type of the key
     * @param <V> the type of the value
     */
    public static final class RemovalEvent<K, V>
    {
        RemovalEvent(final K key, final MaybeValid<V> value)
        {
            this.key = key;
            this.value = value;
        }

        /**
         * The key of the entry.
         *
         * @return the key
         */
        public K getKey()
        {
            return key;
        }

        /**
         * The value of a valid entry.
         *
         * @return the value
         * @throws IllegalStateException if the entry was not valid
         */
        public V getUnchecked()
        {
            // Throws for invalid or absent entries; check isValid first.
            return value.get();
        }

        /**
         * The removed entry.
         *
         * @return the entry
         */
        public MaybeValid<V> getValue()
        {
            return value;
        }

        /**
         * Whether the removed entry held a value.
         *
         * @return true when valid
         */
        public boolean isValid()
        {
            return value.isValid();
        }

        private final K key;
        private final MaybeValid<V> value;
    }

    /**
     * Configures a new cache.
     */
    public static final class Builder
    {
        private Builder(final TimingClock clock)
        {
            this.clock = clock;
        }

        /**
         * Creates the cache.
         *
         * @param <K> the type of the keys
         * @param <V> the type of the values
         * @return the cache
         */
        @SuppressWarnings("unchecked")
        public <K, V> MaybeValidCache<K, V> build()
        {
            // The listener is stored with wildcards. It must accept these K and V, or notifying it
            // fails with a ClassCastException.
            return new MaybeValidCache<K, V>(clock, retryAfter, notPresent, (RemovalListener<K, V>) listener);
        }

        /**
         * The exception types that mean the value does not exist. A subtype of any of them counts.
         *
         * @param exceptionTypes the exception types
         * @return this builder
         */
        public Builder notPresentIndicatedBy(final Set<Class<?>> exceptionTypes)
        {
            // Copied, so later changes to the caller's set do not reach the cache.
            this.notPresent = new LinkedHashSet<>(exceptionTypes);
            return this;
        }

        /**
         * The listener told about entries leaving the cache.
         *
         * @param listener the listener
         * @return this builder
         */
        public Builder onRemoval(final RemovalListener<?, ?> listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * How long a failed load stays cached before it is tried again. Without one, a failed
         * load is tried again on every request.
         *
         * @param retryAfter the duration
         * @return this builder
         */
        public Builder retryAfter(final TimeDuration retryAfter)
        {
            this.retryAfter = retryAfter;
            return this;
        }

        private final TimingClock clock;
        private RemovalListener<?, ?> listener;
        /**
         * By default no exception counts as "not present".
         */
        private Set<Class<?>> notPresent = Collections.emptySet();
        /**
         * Null means a cached failure is retried on every request.
         */
        private TimeDuration retryAfter;
    }

    private MaybeValidCache(final TimingClock clock, final TimeDuration retryAfter, final Set<Class<?>> notPresent,
            final RemovalListener<K, V> listener)
    {
        this.clock = clock;
        this.retryAfter = retryAfter;
        this.notPresent = notPresent;
        this.listener = listener;
    }

    /**
     * Starts configuring a cache.
     *
     * @param clock the clock that stamps entries
     * @return the builder
     */
    public static Builder builder(final TimingClock clock)
    {
        return new Builder(clock);
    }

    /**
     * A snapshot of every cached entry.
     *
     * @return the entries, in no particular order
     */
    public Set<Map.Entry<K, MaybeValid<V>>> cached()
    {
        // Entries are copied into immutable pairs, so the snapshot does not follow later changes.
        // The map's iteration may or may not show concurrent updates.
        final Set<Map.Entry<K, MaybeValid<V>>> entries = new LinkedHashSet<>();
        for (final Map.Entry<K, MaybeValid<V>> entry : cache.entrySet())
        {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
        }
        return Collections.unmodifiableSet(entries);
    }

    /**
     * Removes every entry, telling the listener about each.
     */
    @Override
    public void close()
    {
        // The keys are copied first and removed one by one. A key already removed by another
        // thread gives null and is not reported twice.
        final List<K> keys = new ArrayList<>(cache.keySet());
        for (final K key : keys)
        {
            final MaybeValid<V> removed = cache.remove(key);
            if (removed != null)
            {
                notifyRemoval(key, removed);
            }
        }
    }

    /**
     * Looks up a value, loading it when it is not cached or when a cached failure is due for
     * another try. Concurrent lookups of the same key load it once.
     *
     * @param key the key
     * @param loader loads the value
     * @return the result, never null
     */
    public MaybeValid<V> get(final K key, final Callable<? extends V> loader)
    {
        // Lock-free fast path: a valid entry, or a failure not yet due, is returned without
        // loading.
        final MaybeValid<V> existing = cache.get(key);
        if (existing != null && !isDue(existing))
        {
            return existing;
        }
        // The compute function can only return the stored value. These lists carry the replaced
        // and loaded results out of it, so the listener runs after compute and never while the map
        // entry is locked.
        final List<MaybeValid<V>> replaced = new ArrayList<>(1);
        final List<MaybeValid<V>> loaded = new ArrayList<>(1);
        final MaybeValid<V> result = cache.compute(key, (k, current) ->
        {
            // Checked again, because another thread may have loaded the key between get and
            // compute.
            if (current != null && !isDue(current))
            {
                return current;
            }
            if (current != null)
            {
                replaced.add(current);
            }
            // The loader runs inside compute, so concurrent lookups of the key wait for it. The
            // loader must not update this cache's map.
            final MaybeValid<V> value = load(loader);
            loaded.add(value);
            // Absent values are not kept, so a value that appears later is found at once.
            return value.validity().isPresent() ? value : null;
        });
        for (final MaybeValid<V> old : replaced)
        {
            notifyRemoval(key, old);
        }
        // Null means the load found nothing and was not stored; the loaded NOT_PRESENT result is
        // returned. A failure it replaced has been removed and reported.
        if (result == null)
        {
            return loaded.get(0);
        }
        return result;
    }

    /**
     * The cached entry for a key, without loading it.
     *
     * @param key the key
     * @return the entry, or null when nothing is cached
     */
    public MaybeValid<V> getIfPresent(final K key)
    {
        return cache.get(key);
    }

    /**
     * Removes an entry. The listener is not told: the removed entry is handed to the caller.
     *
     * @param key the key
     * @return the removed entry, or null when nothing was cached
     */
    public MaybeValid<V> invalidate(final K key)
    {
        // The listener is not told.
        return cache.remove(key);
    }

    @Override
    public String toString()
    {
        return "MaybeValidCache " + cache;
    }

    private boolean isDue(final MaybeValid<V> entry)
    {
        // Valid entries stay until invalidated or closed.
        if (entry.isValid())
        {
            return false;
        }
        // A failure with no retry duration or no timestamp is due at once.
        if (retryAfter == null || entry.created() == null)
        {
            return true;
        }
        return retryAfter.exceeded(entry.created(), now());
    }

    private boolean isNotPresent(final Throwable t)
    {
        // Only the thrown exception itself is matched, not its causes; subtypes count.
        for (final Class<?> type : notPresent)
        {
            if (type.isInstance(t))
            {
                return true;
            }
        }
        return false;
    }

    private MaybeValid<V> load(final Callable<? extends V> loader)
    {
        // Stamped before loading, so the retry duration counts from the start of the load.
        final Instant now = now();
        MaybeValid<V> loaded;
        try
        {
            loaded = MaybeValid.valid(loader.call(), now);
        }
        catch (final Exception e)
        {
            loaded = isNotPresent(e) ? MaybeValid.notPresent(e, now) : MaybeValid.invalid(e, now);
        }
        catch (final Error e)
        {
            // Errors are always cached as INVALID, never as NOT_PRESENT.
            loaded = MaybeValid.invalid(e, now);
        }
        return loaded;
    }

    private Instant now()
    {
        // Without a clock, the system clock is used.
        return clock == null ? Instant.now() : clock.instant();
    }

    private void notifyRemoval(final K key, final MaybeValid<V> value)
    {
        if (listener != null)
        {
            // The listener runs on the thread that called get or close.
            listener.onRemoval(new RemovalEvent<>(key, value));
        }
    }

    private final ConcurrentHashMap<K, MaybeValid<V>> cache = new ConcurrentHashMap<>();
    private final TimingClock clock;
    private final RemovalListener<K, V> listener;
    private final Set<Class<?>> notPresent;
    private final TimeDuration retryAfter;
}
