package oracle.dbtools.common.util;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes and prints {@link AssociativeArray}s.
 */
public final class AssociativeArrays
{
    private AssociativeArrays()
    {
    }

    /**
     * Builds an associative array that keeps its keys in the order they were first added; adding
     * a key again replaces its value.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public static final class Builder<K, V>
    {
        Builder()
        {
        }

        /**
         * Adds or replaces an entry.
         *
         * @param key the key
         * @param value the value
         * @return this
         */
        public Builder<K, V> add(final K key, final V value)
        {
            // LinkedHashMap.put keeps a replaced key in its first position, so adding a key again
            // changes its value but not its place.
            entries.put(key, value);
            return this;
        }

        /**
         * Makes the array; later changes to the builder do not affect it.
         *
         * @return the array
         */
        public AssociativeArray<K, V> build()
        {
            // Copied so that using the builder further does not change arrays already built.
            return new ArrayImpl<>(new LinkedHashMap<>(entries));
        }

        /**
         * Whether an entry has the key.
         *
         * @param key the key
         * @return true when it has
         */
        public boolean containsKey(final Object key)
        {
            return entries.containsKey(key);
        }

        /**
         * The value of an entry.
         *
         * @param key the key
         * @return the value, or null
         */
        public V get(final Object key)
        {
            return entries.get(key);
        }

        /**
         * Removes an entry.
         *
         * @param key the key
         * @return this
         */
        public Builder<K, V> remove(final Object key)
        {
            // A removed key that is added again goes to the end.
            entries.remove(key);
            return this;
        }

        private final Map<K, V> entries = new LinkedHashMap<>();
    }

    /**
     * Starts an associative array. The builder is untyped, so its key and value types come from
     * the variable the result is assigned to.
     *
     * @return the builder
     */
    @SuppressWarnings("rawtypes")
    public static Builder builder()
    {
        // The raw type lets a caller assign the result to any Builder<K, V>, with an unchecked
        // warning, instead of giving type arguments.
        return new Builder<Object, Object>();
    }

    /**
     * Prints the entries, one {@code key=value} line each; values of keys that name a password are
     * masked.
     *
     * @param array the entries
     * @param out where to print
     * @throws IOException if printing fails
     */
    public static void dump(final AssociativeArray<?, ?> array, final Appendable out) throws IOException
    {
        for (final Object key : array)
        {
            // Any key containing "password" in any case is masked, e.g. "db.Password" or
            // "passwordFile". ROOT keeps the match independent of the default locale.
            final boolean secret = key != null && key.toString().toLowerCase(Locale.ROOT).contains("password");
            out.append(String.valueOf(key)).append('=');
            // A null key or value prints as "null".
            out.append(secret ? "******" : String.valueOf(array.get(key)));
            out.append('\n');
        }
    }

    private static final class ArrayImpl<K, V> implements AssociativeArray<K, V>
    {
        ArrayImpl(final Map<K, V> entries)
        {
            // The map passed in is a fresh copy held by nothing else, and the wrapper keeps it
            // read only.
            this.entries = Collections.unmodifiableMap(entries);
        }

        @Override
        public boolean containsKey(final Object key)
        {
            return entries.containsKey(key);
        }

        @Override
        public V get(final Object key)
        {
            return entries.get(key);
        }

        @Override
        public Iterator<K> iterator()
        {
            // Keys come in the builder's insertion order. The iterator's remove() throws because
            // the map is unmodifiable.
            return entries.keySet().iterator();
        }

        @Override
        public int size()
        {
            return entries.size();
        }

        @Override
        public String toString()
        {
            return entries.toString();
        }

        private final Map<K, V> entries;
    }
}
