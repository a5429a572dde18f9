package oracle.dbtools.rest.versioning;

import java.util.Set;

import oracle.dbtools.http.versioning.APIVersion;

/**
 * Registry of the API versions known to the server.
 */
public interface APIVersions {

    public static final String VERSION_19_1_0 = "19.1.0";
    public static final String VERSION_19_2_0 = "19.2.0";
    
    /**
     * Get {@link APIVersion} object for the latest version.
     * 
     * @return latest {@link APIVersion}
     */
    public APIVersion latest();

    /**
     * Get {@link APIVersion} object for requested {@code versionNumber}.
     * 
     * @param versionNumber of requested {@link APIVersion}
     * @return requested {@link APIVersion} or {@code null} if not found.
     */
    public APIVersion version(CharSequence versionNumber);
    
    /**
     * Get a {@code Set} of known {@link APIVersion} objects.
     * 
     * @return a {@code Set} of supported {@link APIVersion}
     */
    public Set<APIVersion> versions();

}
