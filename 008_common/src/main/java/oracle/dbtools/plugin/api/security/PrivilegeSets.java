package oracle.dbtools.plugin.api.security;

/**
 * Service that makes {@link PrivilegeSet} instances.
 */
public interface PrivilegeSets
{
    /**
     * @return a builder for a new, empty privilege set
     */
    PrivilegeSet.Builder builder();
}
