package oracle.dbtools.plugin.api.routes;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
        final Map<String, List<String>> values = new LinkedHashMap<>();
        if (parameters != null)
        {
            for (final Map.Entry<String, String> entry : parameters.entries())
            {
                values.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
            }
        }
        final Parameters matched = new MatchedParameters(values);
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
     * Immutable parameter values.
     */
    final class MatchedParameters extends AbstractMap<String, String> implements Parameters
    {
        private MatchedParameters(final Map<String, List<String>> values)
        {
            final Map<String, Collection<String>> copy = new LinkedHashMap<>();
            for (final Map.Entry<String, List<String>> entry : values.entrySet())
            {
                copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            this.values = Collections.unmodifiableMap(copy);
        }

        @Override
        public boolean containsKey(final Object key)
        {
            return values.containsKey(key);
        }

        @Override
        public Collection<Map.Entry<String, String>> entries()
        {
            final List<Map.Entry<String, String>> entries = new ArrayList<>();
            for (final Map.Entry<String, Collection<String>> entry : values.entrySet())
            {
                for (final String value : entry.getValue())
                {
                    entries.add(new SimpleImmutableEntry<>(entry.getKey(), value));
                }
            }
            return Collections.unmodifiableList(entries);
        }

        @Override
        public Set<Map.Entry<String, String>> entrySet()
        {
            final Set<Map.Entry<String, String>> entries = new LinkedHashSet<>();
            for (final Map.Entry<String, Collection<String>> entry : values.entrySet())
            {
                entries.add(new SimpleImmutableEntry<>(entry.getKey(), first(entry.getValue())));
            }
            return Collections.unmodifiableSet(entries);
        }

        @Override
        public String get(final Object key)
        {
            final Collection<String> all = values.get(key);
            return all == null ? null : first(all);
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
            return values;
        }

        @Override
        public int size()
        {
            return values.size();
        }

        @Override
        public Collection<String> values(final Object key)
        {
            final Collection<String> all = values.get(key);
            return all == null ? Collections.emptyList() : all;
        }

        private static String first(final Collection<String> values)
        {
            return values.isEmpty() ? null : values.iterator().next();
        }

        @Override
        public boolean equals(final Object obj)
        {
            return obj instanceof MatchedParameters && values.equals(((MatchedParameters) obj).values);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(values);
        }

        private final Map<String, Collection<String>> values;
    }
}
