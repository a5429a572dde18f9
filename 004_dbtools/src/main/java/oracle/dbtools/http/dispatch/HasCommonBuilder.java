/*
 * Gives builders a chained setter for each shared setting, each forwarding its value to the
 * CommonMetaData.Builder held in the builder's state. Every setter goes through the private
 * common(), which fetches that builder from state() and calls modified() before the value is
 * written. Setters return this typed as HasCommonBuilder. A subclass that wants chaining to keep
 * its own type overrides them, as MethodMetaData.Builder does with pageSize so handle() can
 * follow.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.common.builder.BuilderBase;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.Transport;

/**
 * Base of builders of things with {@link CommonMetaData}: sets the common settings.
 *
 * @param <T> the type built
 * @param <S> the type of the builder's state
 */
public abstract class HasCommonBuilder<T, S extends CommonState> extends BuilderBase<T, S>
{
    protected HasCommonBuilder(T existing)
    {
        // The existing instance goes to BuilderBase; subclasses such as MethodMetaData.Builder
        // turn an instance into state in existingState.
        super(existing);
    }

    public HasCommonBuilder<T, S> accepts(String... accepts)
    {
        common().accepts(accepts);
        return this;
    }

    public HasCommonBuilder<T, S> allowedOrigins(Iterable<String> allowedOrigins)
    {
        common().allowedOrigins(allowedOrigins);
        return this;
    }

    public HasCommonBuilder<T, S> allowedOrigins(String... allowedOrigins)
    {
        // A null array is passed on as null rather than wrapped. Otherwise the array is viewed as
        // a fixed-size list, so allowedOrigins("a", "b") forwards [a, b].
        common().allowedOrigins(allowedOrigins == null ? null : java.util.Arrays.asList(allowedOrigins));
        return this;
    }

    public HasCommonBuilder<T, S> apiDescription(APIDescription apiDescription)
    {
        common().apiDescription(apiDescription);
        return this;
    }

    public HasCommonBuilder<T, S> cors(CrossOriginSharingPolicy cors)
    {
        common().cors(cors);
        return this;
    }

    public HasCommonBuilder<T, S> deprecatedSince(APIVersion deprecatedSince)
    {
        common().deprecatedSince(deprecatedSince);
        return this;
    }

    public HasCommonBuilder<T, S> documentation(String documentation)
    {
        common().documentation(documentation);
        return this;
    }

    public HasCommonBuilder<T, S> frameOptions(FrameOptions.Option frameOptions)
    {
        common().frameOptions(frameOptions);
        return this;
    }

    /**
     * A hook to run just before the resource serves a request.
     */
    public HasCommonBuilder<T, S> hook(DispatchHook hook)
    {
        // The metadata exposes a single hook(), which DispatchHooks runs after all the provided
        // hooks.
        common().hook(hook);
        return this;
    }

    public HasCommonBuilder<T, S> introducedSince(APIVersion introducedSince)
    {
        common().introducedSince(introducedSince);
        return this;
    }

    /**
     * Returns the base builder type; a subclass must override this to keep its own type in a
     * chain.
     */
    public HasCommonBuilder<T, S> pageSize(int pageSize)
    {
        common().pageSize(pageSize);
        return this;
    }

    public HasCommonBuilder<T, S> pagination(PaginationStrategy pagination)
    {
        common().pagination(pagination);
        return this;
    }

    public HasCommonBuilder<T, S> removedSince(APIVersion removedSince)
    {
        common().removedSince(removedSince);
        return this;
    }

    public HasCommonBuilder<T, S> requiresPrivilege(String requiresPrivilege)
    {
        common().requiresPrivilege(requiresPrivilege);
        return this;
    }

    public HasCommonBuilder<T, S> transport(Transport.Requirement transport)
    {
        common().transport(transport);
        return this;
    }

    /**
     * The common settings in the state, marking the builder modified.
     */
    private CommonMetaData.Builder common()
    {
        CommonMetaData.Builder common = state().commonBuilder();
        // Every setter call marks the builder modified, whatever the value, before the caller
        // writes to the returned builder.
        modified();
        return common;
    }
}
