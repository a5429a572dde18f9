package oracle.dbtools.auth.roles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Role mappings made of a list of rules. Mapping is applied once: a role given by a rule is not
 * matched against the rules again.
 */
public class RoleMappingsImpl implements RoleMappings
{
    private final Log log;
    private final List<RoleMappingRule> rules;

    /**
     * Only the builder calls this. It hands over an unmodifiable copy of its list, so rules added
     * to the builder later do not reach these mappings.
     */
    private RoleMappingsImpl(Log log, List<RoleMappingRule> rules)
    {
        this.log = log;
        this.rules = rules;
    }

    @Override
    public Collection<String> mapRoles(Iterable<String> existingRoles)
    {
        // Null entries and a null iterable are dropped, so null input gives an empty result.
        // Insertion order keeps the granted roles first.
        Set<String> roles = new LinkedHashSet<String>();
        if (existingRoles != null)
        {
            for (String role : existingRoles)
            {
                if (role != null)
                {
                    roles.add(role);
                }
            }
        }
        // The granted roles are included, so the result is their union with the mapped roles.
        Set<String> mapped = new LinkedHashSet<String>(roles);
        // The loop walks the granted roles, not the growing result, so a given role is never
        // matched against the rules again.
        for (String role : roles)
        {
            for (RoleMappingRule rule : rules)
            {
                if (rule.matches(role))
                {
                    for (String given : rule.roles())
                    {
                        // A role already present is not logged again, even when several rules or
                        // granted roles give it.
                        if (mapped.add(given) && log.isLoggable(Level.FINE))
                        {
                            log.fine("Role " + role + " mapped to " + given + " by " + rule.pattern());
                        }
                    }
                }
            }
        }
        return Collections.unmodifiableSet(mapped);
    }

    @Override
    public Collection<String> sourceRoles(String role)
    {
        // The role itself is always a source, and it comes first.
        Set<String> sources = new LinkedHashSet<String>();
        sources.add(role);
        for (RoleMappingRule rule : rules)
        {
            // only a literal rule names the granted role; a wildcard rule cannot be asked about
            if (rule instanceof RoleNamePattern && ((RoleNamePattern) rule).isLiteral())
            {
                for (String given : rule.roles())
                {
                    if (given.equals(role))
                    {
                        // For a literal rule the pattern is the exact granted role name, so it can
                        // be asked about directly.
                        sources.add(rule.pattern());
                    }
                }
            }
        }
        return Collections.unmodifiableSet(sources);
    }

    @Override
    public String toString()
    {
        return "RoleMappings " + rules;
    }

    /**
     * Collects the rules of role mappings, keeping their order.
     */
    public static class Builder
    {
        private final Log log;
        private final List<RoleMappingRule> rules = new ArrayList<RoleMappingRule>();

        /**
         * @param log receives a record of each mapping applied, at fine level
         */
        public Builder(Log log)
        {
            this.log = log;
        }

        /**
         * @param rule a rule
         * @return this builder
         */
        public Builder add(RoleMappingRule rule)
        {
            rules.add(rule);
            return this;
        }

        /**
         * @return the role mappings
         */
        public RoleMappingsImpl build()
        {
            return new RoleMappingsImpl(log, Collections.unmodifiableList(new ArrayList<RoleMappingRule>(rules)));
        }
    }
}
