/*
 * Exposes a service's user credentials and optional admin and CDB admin credentials. Passwords are
 * returned as char arrays.
 */
package oracle.dbtools.common.wallet;

public interface ServiceCredentials {

    String user();
    
    char[] password();

    String cdbAdminUser();

    char[] cdbAdminPassword();
    
    String adminUser();
    
    char[] adminPassword();

    /**
     * An admin is reported only when both its name and its password are present.
     */
    default boolean hasAdmin() {
        return adminUser() != null && adminPassword() != null;
    }
    
    default boolean hasCDBAdmin() {
        return cdbAdminUser() != null && cdbAdminPassword() != null;
    }
}
