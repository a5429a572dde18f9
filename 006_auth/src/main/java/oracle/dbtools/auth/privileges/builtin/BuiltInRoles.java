package oracle.dbtools.auth.privileges.builtin;

public interface BuiltInRoles {
    /**
     * Configuration administrators
     */
    public static final String ADMINISTRATOR = "System Administrator";

    /**
     * Oracle SQL Developer. Allows a trusted application to connect to REST APIs on
     * behalf of a user. Expected to be used in combination with RESOURCE_MODULES
     * privilege.
     */
    public static final String DEVELOPER = "SQL Developer";

    /**
     * This role is not used by the built-in privileges provider.
     */
    public static final String SQL_ADMINISTRATOR = "SQL Administrator";

    /**
     * Users allowed to develop OAuth clients
     */
    public static final String OAUTH_CLIENT_DEVELOPER = "OAuth Client Developer";

    /**
     * Graceful migration
     */
    @Deprecated
    public static final String LEGACY_ADMINISTRATOR = "Listener Administrator";

    /**
     * Graceful migration
     */
    @Deprecated
    public static final String LEGACY_OAUTH_CLIENT_DEVELOPER = "OAuth2 Client Developer";
}
