package oracle.dbtools.common.aliasing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Works out unique aliases for a set of names. A name that has an explicit alias keeps it; any
 * other name gets the alias its {@link Strategy} derives, unless that alias would clash with
 * another name's alias, in which case the name itself is used.
 */
public final class AliasingGenerator
{
    /**
     * Derives the alias of a name that has no explicit alias.
     */
    public interface Strategy
    {
        /**
         * @param name the name
         * @return the alias derived from it
         */
        String alias(String name);
    }

    /**
     * Not instantiated outside; use ALIASINGGENERATOR.
     */
    private AliasingGenerator()
    {
    }

    /**
     * Computes the aliases of the names in a map whose values are the explicit aliases (null where
     * there is none).
     *
     * @param strategy derives the aliases of names with no explicit alias
     * @param aliasing name to explicit alias (or null)
     * @return name to alias, in the order of the given map
     */
    public ImmutableMap<String, String> generateAliasings(Strategy strategy, Map<String, String> aliasing)
    {
        Map<String, String> explicit = new LinkedHashMap<>();
        if (aliasing != null)
        {
            // Copied into insertion order; a null map gives empty output.
            explicit.putAll(aliasing);
        }
        return generate(strategy, explicit);
    }

    /**
     * Computes the aliases of named objects, keyed by {@link Aliasable#name()}.
     *
     * @param strategy derives the aliases of objects with no explicit alias
     * @param aliasables the named objects
     * @return name to alias, in iteration order
     */
    public ImmutableMap<String, String> generateAliasings(Strategy strategy, Iterable<? extends Aliasable> aliasables)
    {
        Map<String, String> explicit = new LinkedHashMap<>();
        if (aliasables != null)
        {
            for (Aliasable aliasable : aliasables)
            {
                // A repeated name keeps its first place but takes the last alias given.
                explicit.put(aliasable.name(), aliasable.aliasing());
            }
        }
        return generate(strategy, explicit);
    }

    /**
     * Looks up an alias computed by {@code generateAliasings}.
     *
     * @param aliasing name to alias
     * @param name the name
     * @return the alias of the name, or the name itself when it has none
     */
    public static String getAlias(Map<String, String> aliasing, String name)
    {
        String alias = aliasing == null ? null : aliasing.get(name);
        return alias == null ? name : alias;
    }

    @SuppressWarnings("unchecked")
    private ImmutableMap<String, String> generate(Strategy strategy, Map<String, String> explicit)
    {
        // Explicit aliases are taken first, so derived aliases never take a name already claimed
        Map<String, String> aliases = new LinkedHashMap<>();
        Map<String, String> claimedBy = new HashMap<>();
        for (Map.Entry<String, String> entry : explicit.entrySet())
        {
            // A null alias leaves the name to be derived. Null names are skipped throughout and
            // never appear in the result.
            if (entry.getValue() != null && entry.getKey() != null)
            {
                aliases.put(entry.getKey(), entry.getValue());
                claimedBy.put(entry.getValue(), entry.getKey());
            }
        }
        // Names are claimed by themselves next, so a derived alias cannot shadow another name
        for (String name : explicit.keySet())
        {
            // A name that is another name's explicit alias stays claimed by that other name.
            if (name != null && !aliases.containsKey(name) && !claimedBy.containsKey(name))
            {
                claimedBy.put(name, name);
            }
        }
        for (String name : explicit.keySet())
        {
            if (name == null || aliases.containsKey(name))
            {
                continue;
            }
            String alias = strategy.alias(name);
            String owner = alias == null ? null : claimedBy.get(alias);
            // A taken alias falls back to the name. With "EMP_ID" and "emp_id", "EMP_ID" derives
            // "emp_id", which "emp_id" already claims, so "EMP_ID" keeps its own name.
            if (alias == null || (owner != null && !owner.equals(name)))
            {
                alias = name;
            }
            else
            {
                // Claimed at once, so a later name deriving the same alias falls back to its own
                // name.
                claimedBy.put(alias, name);
            }
            aliases.put(name, alias);
        }
        ImmutableMap.Builder<String, String> result = Immutables.maps().builder();
        // Output follows the input order.
        for (String name : explicit.keySet())
        {
            if (name != null)
            {
                result.add(name, aliases.get(name));
            }
        }
        return result.build();
    }

    /**
     * Names written wholly in upper case (the form a database gives unquoted identifiers) are
     * shown in lower case; any other name, such as a quoted mixed case alias, is shown as it is.
     */
    public static final Strategy NAME2ALIASING = new Strategy()
    {
        @Override
        public String alias(String name)
        {
            boolean hasLetter = false;
            for (int i = 0; i < name.length(); i++)
            {
                char c = name.charAt(i);
                // One lower case letter anywhere keeps the name as it is: "Emp" stays "Emp".
                if (Character.isLowerCase(c))
                {
                    return name;
                }
                if (Character.isLetter(c))
                {
                    hasLetter = true;
                }
                else if (!Character.isDigit(c) && c != '_' && c != '$' && c != '#')
                {
                    return name;
                }
            }
            // ROOT keeps the result the same under every default locale: "EMP_ID" gives "emp_id".
            // A name with no letter, such as "123", is unchanged.
            return hasLetter ? name.toLowerCase(java.util.Locale.ROOT) : name;
        }
    };

    /**
     * The shared generator.
     */
    public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();
}
