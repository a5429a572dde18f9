package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * A service that defines privileges by name.
 */
public interface HasPrivileges
{
    /**
     * @param name the fully qualified name of the privilege
     * @return the privilege, or null when this service does not define it
     */
    Privilege privilege(String name);
}
