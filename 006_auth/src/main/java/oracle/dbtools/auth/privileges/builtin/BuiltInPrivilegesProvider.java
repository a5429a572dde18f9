/*
 * Defines the three built-in privileges and the roles each accepts. The set is built once at
 * injection, and privilege looks entries up by their fully qualified names.
 */
package oracle.dbtools.auth.privileges.builtin;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class BuiltInPrivilegesProvider implements HasPrivileges {
    private final PrivilegeSet privilegeSet;

    @Inject
    BuiltInPrivilegesProvider(PrivilegeSets privilegeSets) {
        // AUTHENTICATED lists no roles, CONFIGURATIONS accepts either the current or the legacy
        // administrator role, and RESOURCE_MODULES accepts only the DEVELOPER role.
        this.privilegeSet = privilegeSets.builder()
            .add(BuiltInPrivileges.AUTHENTICATED, new String[] {})
            .add(BuiltInPrivileges.CONFIGURATIONS,
                new String[] { BuiltInRoles.ADMINISTRATOR, BuiltInRoles.LEGACY_ADMINISTRATOR })
            .add(BuiltInPrivileges.RESOURCE_MODULES, new String[] { BuiltInRoles.DEVELOPER }).build();
    }

    @Override
    public Privilege privilege(String name) {
        return privilegeSet.privilege(name);
    }
}
