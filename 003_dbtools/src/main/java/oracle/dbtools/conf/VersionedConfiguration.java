package oracle.dbtools.conf;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings fetched over HTTP together with the entity version (ETag) of the response they came
 * from, so that resources derived from them (such as a staged wallet) can tell when they are out of
 * date. Two such configurations are equal when their settings are equal.
 */
public class VersionedConfiguration extends ConfigurationBase implements HasHttpEntityVersion
{
    public VersionedConfiguration(Configuration settings, HttpEntityVersion entityVersion)
    {
        // settings may be null; this then reads as an empty configuration. entityVersion is kept
        // as given.
        this.settings = settings;
        this.entityVersion = entityVersion;
    }

    @Override
    public HttpEntityVersion entityVersion()
    {
        return entityVersion;
    }

    @Override
    public String get(String name)
    {
        return settings == null ? null : settings.get(name);
    }

    @Override
    public String getPassword(String name)
    {
        return settings == null ? null : settings.getPassword(name);
    }

    @Override
    public Iterable<String> propertyNames()
    {
        // An empty list, so callers can iterate without a null check.
        return settings == null ? java.util.Collections.<String> emptyList() : settings.propertyNames();
    }

    private final HttpEntityVersion entityVersion;

    private final Configuration settings;
}
