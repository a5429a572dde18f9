package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The cross origin rules of a resource: its policy and the origins it allows.
 */
public interface CrossOriginSharingConstraints
{
    /**
     * The origins allowed; none means every origin.
     */
    Iterable<String> allowedOrigins();

    /**
     * The sharing policy.
     */
    CrossOriginSharingPolicy policy();
}
