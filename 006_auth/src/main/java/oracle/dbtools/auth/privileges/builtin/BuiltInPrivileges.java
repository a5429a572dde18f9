package oracle.dbtools.auth.privileges.builtin;

public abstract class BuiltInPrivileges {
    private BuiltInPrivileges() {}

    // Constants for built-in privileges
    static final String _AUTHENTICATED = "Authenticated";
    static final String _CONFIGURATIONS = "Configurations";
    static final String _RESOURCE_MODULES = "ResourceModules";

    /**
     * Prefixes the package name, so each constant becomes oracle.dbtools.auth.privileges.builtin
     * plus the short name.
     */
    private final static String fullyQualified(String name) {
        return BuiltInPrivileges.class.getPackage().getName() + "." + name;
    }

    // Privileges are named by the package name it is found in and the name of the privilege
    // e.g. oracle.dbtools.auth.privileges.builtin.Authenticated

    /**
     * The user must have a valid identity
     */
    public static final String AUTHENTICATED = fullyQualified(_AUTHENTICATED);
    /**
     * The user must be logging into the configuration application
     */
    public static final String CONFIGURATIONS = fullyQualified(_CONFIGURATIONS);
    /**
     * The user must be a trusted application
     */
    public static final String RESOURCE_MODULES = fullyQualified(_RESOURCE_MODULES);
}
