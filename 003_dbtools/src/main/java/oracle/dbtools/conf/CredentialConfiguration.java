package oracle.dbtools.conf;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A configuration that knows which of its settings are secrets; their values are read with
 * {@link #getPassword(String)} when configurations are compared.
 */
public interface CredentialConfiguration extends Configuration
{
    /**
     * Whether the setting's value is a secret.
     */
    boolean isSecret(String name);
}
