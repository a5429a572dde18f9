package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Runs the {@link ResourceGenerator} registered for a handler's source type. Generators are looked
 * up in the scope of the request being served, so they get that request's connection.
 */
@Provides
public class ResourceGenerators
{
    @Inject
    public ResourceGenerators(ServletRequests requests, Dependencies dependencies)
    {
        this.requests = requests;
        this.dependencies = dependencies;
    }

    /**
     * @return a builder for the metadata of a handler run by {@link #generate}
     */
    public ResourceGeneratorMetadata.Builder builder()
    {
        return ResourceGeneratorMetadataImpl.builder();
    }

    /**
     * Generates the response of a handler with the generator registered for the given type.
     *
     * @param type the source type, for example {@code json/query}
     * @param metadata the handler
     * @param request the request
     * @param response the response
     * @throws InternalServerException if no generator is registered for the type
     */
    public void generate(String type, ResourceGeneratorMetadata metadata, HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // The generator is looked up on every call in the request's own scope; nothing is cached
        // between requests.
        generator(type, request).service(metadata, request, response);
    }

    /**
     * @param type a source type, may be null
     * @return the pagination strategy the generator of that type declares with
     *         {@link ResourceGeneratorPagination}; generators that declare none, and unknown
     *         types, are not paginated
     */
    public PaginationStrategy paginationStrategy(String type)
    {
        // Pagination is read from the class annotation without acquiring a generator, so this
        // needs no request.
        Class<?> generatorType = generatorType(type);
        if (generatorType != null)
        {
            ResourceGeneratorPagination pagination = generatorType.getAnnotation(ResourceGeneratorPagination.class);
            if (pagination != null)
            {
                return pagination.value();
            }
        }
        return PaginationStrategy.NOT_PAGINATED;
    }

    private ResourceGenerator generator(String type, HttpServletRequest request)
    {
        if (type != null)
        {
            // A request outside any scope gives null and ends in the unknown-generator error.
            Services scope = requests.services(request);
            DependencyConstraints named = DependencyConstraints.named(type);
            // Checking canProvide first reports an unregistered type as this server error instead
            // of a failed acquire.
            if (scope != null && scope.canProvide(ResourceGenerator.class, named))
            {
                return scope.acquire(ResourceGenerator.class, named);
            }
        }
        throw new InternalServerException(
            Reason.reason("resource.generator", ResourceGeneratorMessages.from(UNKNOWN_GENERATOR, String.valueOf(type))));
    }

    private Class<?> generatorType(String type)
    {
        if (type != null)
        {
            for (Class<?> provider : dependencies.providers(ResourceGenerator.class))
            {
                Named named = provider.getAnnotation(Named.class);
                // The type must equal the @Named value exactly, case included; if two providers
                // share a name, the first one listed wins.
                if (named != null && type.equals(named.value()))
                {
                    return provider;
                }
            }
        }
        return null;
    }

    private static final String UNKNOWN_GENERATOR = "UnknownResourceGenerator";

    private final Dependencies dependencies;
    private final ServletRequests requests;
}
