package oracle.dbtools.rest.resource.modules.xml;

/**
 * Tells which privilege protects a resource module.
 */
public interface ModulePrivileges
{
    /**
     * @param moduleName the name of a module
     * @return the name of the privilege protecting the module, or null if it is not protected
     */
    String modulePrivilege(String moduleName);
}
