package oracle.dbtools.plugin.api.security;

/**
 * An immutable set of privileges, looked up by name.
 */
public interface PrivilegeSet extends HasPrivileges
{
    /**
     * Collects privileges for a {@link PrivilegeSet}.
     */
    interface Builder
    {
        /**
         * Adds a privilege; a later privilege with the same name replaces an earlier one.
         *
         * @param name the fully qualified name of the privilege
         * @param roles the roles that are granted the privilege; none means any authenticated
         *            principal
         * @return this builder
         */
        Builder add(String name, String... roles);

        /**
         * @return the set of the privileges added so far
         */
        PrivilegeSet build();
    }
}
