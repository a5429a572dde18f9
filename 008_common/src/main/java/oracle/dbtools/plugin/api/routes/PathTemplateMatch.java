package oracle.dbtools.plugin.api.routes;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The path template a request was dispatched by, and the values its parameters took from the
 * request path.
 */
public interface PathTemplateMatch
{
    /**
     * The parameter values of a match, readable both as a map of each parameter's first value and
     * as a multimap of all its values.
     */
    interface Parameters extends Map<String, String>, MultiMap<String, String>
    {
    }

    /**
     * The name of the template, as given by {@code @PathTemplate(name=...)}.
     *
     * @return the name, empty when the template has none
     */
    String name();

    /**
     * The parameter values, by parameter name.
     *
     * @return the values
     */
    Parameters parameters();

    /**
     * A match of a named template.
     *
     * @param name the template name
     * @param parameters the parameter values, may be null for none
     * @return the match
     */
    static PathTemplateMatch match(final String name, final MultiMap<String, String> parameters)
    {
        // The match holds an ImmutableMultiMap built here and exposes only read methods over it.
        final ImmutableMultiMap.Builder<String, String> values = Immutables.multiMaps().builder();
        final Parameters matched = new MatchedParameters(values.add(parameters).build());
        // A null name becomes the empty string, so name() never returns null.
        final String templateName = name == null ? "" : name;
        return new PathTemplateMatch()
        {
            @Override
            public String name()
            {
                return templateName;
            }

            @Override
            public Parameters parameters()
            {
                return matched;
            }

            @Override
            public String toString()
            {
                return "PathTemplateMatch [" + templateName + ", " + matched + "]";
            }
        };
    }

    /**
     * Immutable parameter values: a map of each parameter's first value over the multimap of all.
     */
    final class MatchedParameters extends AbstractMap<String, String> implements Parameters
    {
        /**
         * Private, so instances are made only by match().
         */
        private MatchedParameters(final ImmutableMultiMap<String, String> values)
        {
            this.values = values;
        }

        @Override
        public boolean containsKey(final Object key)
        {
            return values.containsKey(key);
        }

        @Override
        public Collection<Map.Entry<String, String>> entries()
        {
            return values.entries();
        }

        @Override
        public Set<Map.Entry<String, String>> entrySet()
        {
            // Built afresh on each call, pairing each name once with the value get returns; the
            // result cannot be modified.
            final Set<Map.Entry<String, String>> entries = new LinkedHashSet<>();
            for (final String key : values.keySet())
            {
                entries.add(new SimpleImmutableEntry<>(key, values.get(key)));
            }
            return Collections.unmodifiableSet(entries);
        }

        @Override
        public String get(final Object key)
        {
            return values.get(key);
        }

        @Override
        public boolean isEmpty()
        {
            return values.isEmpty();
        }

        @Override
        public Set<String> keySet()
        {
            return values.keySet();
        }

        @Override
        public Map<String, Collection<String>> map()
        {
            return values.map();
        }

        @Override
        public int size()
        {
            // Counts distinct names, as entrySet does: a parameter with two values counts once
            // here but twice in entries().
            return values.keySet().size();
        }

        @Override
        public Collection<String> values(final Object key)
        {
            return values.values(key);
        }

        @Override
        public boolean equals(final Object obj)
        {
            // Compares the underlying multimaps, so two matches with the same first values but
            // different further values are not equal.
            return obj instanceof MatchedParameters && values.equals(((MatchedParameters) obj).values);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same multimap that equals compares, keeping the two consistent.
            return values.hashCode();
        }

        private final ImmutableMultiMap<String, String> values;
    }
}
