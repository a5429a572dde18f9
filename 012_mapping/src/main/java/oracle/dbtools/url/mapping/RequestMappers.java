package oracle.dbtools.url.mapping;

import java.net.URI;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the common kinds of {@link RequestMapper}: by host, by base path, by base URL, by regular
 * expression, and the PL/SQL gateway variant of an existing mapper.
 */
@Provides
public class RequestMappers
{
    @Inject
    public RequestMappers()
    {
    }

    /**
     * A mapper that matches every request.
     */
    public RequestMapper anyPath()
    {
        return new RequestMapperImpl.Builder().build();
    }

    /**
     * A mapper that matches requests whose path starts with the base path, for example "/hr"
     * matches "/hr/" and "/hr/employees/".
     */
    public RequestMapper basePath(String basePath)
    {
        return new RequestMapperImpl.Builder().basePath(basePath).build();
    }

    /**
     * A mapper that matches the host and the path prefix of the URL, for example
     * "http://example.com/hr/" matches requests to host "example.com" under "/hr/". A URL without
     * a path matches every path of the host.
     */
    public RequestMapper baseUrl(URI baseUrl)
    {
        RequestMapperImpl.Builder builder = new RequestMapperImpl.Builder();
        String host = baseUrl.getHost();
        // getHost is null for relative or opaque URIs such as "/hr". In that case no host is set
        // on the builder.
        if (host != null)
        {
            builder.host(host);
        }
        String path = baseUrl.getPath();
        if (path != null && !path.isEmpty() && !"/".equals(path))
        {
            builder.basePath(path);
        }
        return builder.build();
    }

    /**
     * A mapper that matches every request for the host.
     */
    public RequestMapper host(String host)
    {
        return new RequestMapperImpl.Builder().host(host).build();
    }

    /**
     * Tells whether the mapper only matches PL/SQL gateway requests.
     */
    public boolean isPLSQLMapper(RequestMapper mapper)
    {
        // True only when the mapper's criteria include PLSQL_GATEWAY. A mapper made by basePath or
        // host alone gives false.
        return mapper.mappingCriteria().contains(RequestMapper.MappingCriterion.PLSQL_GATEWAY);
    }

    /**
     * The variant of the mapper that matches only PL/SQL gateway requests.
     */
    public RequestMapper plsql(RequestMapper mapper)
    {
        // Starts from the given mapper's own builder, so its existing settings go into the new
        // mapper along with the gateway criterion.
        return mapper.modify().plsqlGateway().build();
    }

    /**
     * A mapper that matches request URLs against a regular expression.
     */
    @SuppressWarnings("deprecation")
    public RequestMapper regex(String regex)
    {
        // The suppressed deprecation warning comes from the builder's regex method.
        return new RequestMapperImpl.Builder().regex(regex).build();
    }
}
