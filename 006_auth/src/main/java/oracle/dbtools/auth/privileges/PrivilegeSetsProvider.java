/*
 * Makes in-memory privilege sets. A builder collects privileges by name, and build() copies them
 * into an unmodifiable map that the returned set looks names up in. Each privilege is a
 * PrivilegeValue, a Privilege made in code whose equality and hash follow the rules for
 * annotations, so it can be compared with privileges read from real annotations.
 */
package oracle.dbtools.auth.privileges;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Makes privilege sets held in memory.
 */
@Provides
public class PrivilegeSetsProvider implements PrivilegeSets
{
    @Inject
    public PrivilegeSetsProvider()
    {
    }

    @Override
    public PrivilegeSet.Builder builder()
    {
        return new Builder();
    }

    /**
     * Collects privileges by name, keeping the order they were added.
     */
    private static final class Builder implements PrivilegeSet.Builder
    {
        private final Map<String, Privilege> privileges = new LinkedHashMap<String, Privilege>();

        @Override
        public PrivilegeSet.Builder add(String name, String... roles)
        {
            // Adding a name again replaces its roles but keeps the name's first position, because
            // LinkedHashMap keeps insertion order when a key is put again. Null roles become an
            // empty array. The clone keeps later changes to the caller's array out of the stored
            // value.
            privileges.put(name, new PrivilegeValue(name, roles == null ? new String[0] : roles.clone()));
            return this;
        }

        @Override
        public PrivilegeSet build()
        {
            // The snapshot lets the builder keep taking add calls without changing any set it has
            // already built.
            final Map<String, Privilege> privileges = Collections.unmodifiableMap(new LinkedHashMap<String, Privilege>(this.privileges));
            return new PrivilegeSet()
            {
                @Override
                public Privilege privilege(String name)
                {
                    // An unknown name gives null.
                    return privileges.get(name);
                }

                @Override
                public String toString()
                {
                    return "PrivilegeSet " + privileges.values();
                }
            };
        }
    }

    /**
     * A {@link Privilege} made in code, with the equality and hash code rules of annotations.
     */
    private static final class PrivilegeValue implements Privilege
    {
        private final String name;
        private final String[] roles;

        PrivilegeValue(String name, String[] roles)
        {
            this.name = name;
            this.roles = roles;
        }

        @Override
        public Class<? extends Annotation> annotationType()
        {
            return Privilege.class;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof Privilege))
            {
                return false;
            }
            Privilege other = (Privilege) obj;
            // Role order counts, so roles {"a","b"} do not equal roles {"b","a"}.
            return name.equals(other.name()) && Arrays.equals(roles, other.roles());
        }

        @Override
        public int hashCode()
        {
            // as specified by java.lang.annotation.Annotation#hashCode
            return (127 * "name".hashCode() ^ name.hashCode()) + (127 * "roles".hashCode() ^ Arrays.hashCode(roles));
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public String[] roles()
        {
            // The copy keeps callers from changing the roles held by this value.
            return roles.clone();
        }

        @Override
        public String toString()
        {
            return "@" + Privilege.class.getName() + "(name=\"" + name + "\", roles=" + Arrays.toString(roles) + ")";
        }
    }
}
