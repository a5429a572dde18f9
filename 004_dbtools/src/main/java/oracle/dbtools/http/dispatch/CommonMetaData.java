/*
 * Holds one set of dispatch settings in final fields, made through Builder. An element's own
 * settings are combined with its enclosing element's by merge, which copies them into a Builder
 * through modify, fills each unset field from the parent and builds a new instance. Merge looks
 * one level up only, so a value unset in both stays unset. COMMON_DEFAULTS gives a dispatcher's
 * starting values and INHERIT_DEFAULTS leaves everything to the enclosing element. The lists are
 * copied into unmodifiable lists, so neither a builder nor a caller can change them in a built
 * instance.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.Transport;

/**
 * The settings a dispatcher, a path template and a method can each declare: accepted media types,
 * cross origin policy, documentation, framing, page size and pagination, transport, required
 * privilege, API version life cycle and a pre-dispatch hook. A setting left unset (null, empty,
 * zero, an {@code INHERIT} value, or {@code NONE} for pagination) is taken from the enclosing
 * element by
 * {@link #merge(CommonMetaData)}.
 */
public final class CommonMetaData
{
    private CommonMetaData(Builder b)
    {
        // The builder's lists are copied before being wrapped, so later use of the same builder
        // does not reach into this instance.
        this.accepts = Collections.unmodifiableList(new ArrayList<>(b.accepts));
        this.allowedOrigins = Collections.unmodifiableList(new ArrayList<>(b.allowedOrigins));
        this.apiDescription = b.apiDescription;
        this.cors = b.cors;
        this.deprecatedSince = b.deprecatedSince;
        this.documentation = b.documentation;
        this.frameOptions = b.frameOptions;
        this.hook = b.hook;
        this.introducedSince = b.introducedSince;
        this.pageSize = b.pageSize;
        this.pagination = b.pagination;
        this.removedSince = b.removedSince;
        this.requiresPrivilege = b.requiresPrivilege;
        this.transport = b.transport;
    }

    /**
     * The media types accepted in request bodies; empty when any is.
     */
    public List<String> accepts()
    {
        return accepts;
    }

    /**
     * The origins allowed to make cross origin requests; empty when all are.
     */
    public Iterable<String> allowedOrigins()
    {
        return allowedOrigins;
    }

    /**
     * The versioned API the resource belongs to, or null.
     */
    public APIDescription apiDescription()
    {
        return apiDescription;
    }

    /**
     * The cross origin sharing policy.
     */
    public CrossOriginSharingPolicy cors()
    {
        return cors;
    }

    public APIVersion deprecatedSince()
    {
        return deprecatedSince;
    }

    public String documentation()
    {
        return documentation;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof CommonMetaData))
        {
            return false;
        }
        CommonMetaData other = (CommonMetaData) obj;
        // The hook is compared by identity, so two otherwise equal settings holding different hook
        // objects are unequal.
        return accepts.equals(other.accepts) && allowedOrigins.equals(other.allowedOrigins)
                && Objects.equals(apiDescription, other.apiDescription) && cors == other.cors
                && Objects.equals(deprecatedSince, other.deprecatedSince) && Objects.equals(documentation, other.documentation)
                && frameOptions == other.frameOptions && hook == other.hook && Objects.equals(introducedSince, other.introducedSince)
                && pageSize == other.pageSize && pagination == other.pagination && Objects.equals(removedSince, other.removedSince)
                && Objects.equals(requiresPrivilege, other.requiresPrivilege) && transport == other.transport;
    }

    /**
     * The {@code X-Frame-Options} the responses carry.
     */
    public FrameOptions.Option frameOptions()
    {
        return frameOptions;
    }

    @Override
    public int hashCode()
    {
        // Uses fewer fields than equals compares; equal instances still get equal hashes, since
        // each hashed field is also compared.
        return Objects.hash(accepts, allowedOrigins, cors, documentation, frameOptions, introducedSince, pageSize, pagination,
                requiresPrivilege, transport);
    }

    /**
     * A hook run just before the resource serves a request, or null.
     */
    public DispatchHook hook()
    {
        return hook;
    }

    public APIVersion introducedSince()
    {
        return introducedSince;
    }

    /**
     * These settings, with every unset one taken from the parent's.
     */
    public CommonMetaData merge(CommonMetaData parent)
    {
        // Without a parent nothing is inherited and this same instance is returned.
        if (parent == null)
        {
            return this;
        }
        // Starts from a copy of these settings, so every set value is kept and only the unset ones
        // below are replaced.
        Builder merged = modify();
        if (accepts.isEmpty())
        {
            // An empty list counts as unset, so an element cannot say any media type under a
            // parent that lists some.
            merged.accepts = new ArrayList<>(parent.accepts);
        }
        if (allowedOrigins.isEmpty())
        {
            // Likewise an empty origin list takes the parent's, so an element cannot widen to
            // every origin under a parent that names some.
            merged.allowedOrigins = new ArrayList<>(parent.allowedOrigins);
        }
        // The API and its three version fields are inherited one by one, so a method can name its
        // own introducedSince while taking the API from its template.
        if (apiDescription == null)
        {
            merged.apiDescription = parent.apiDescription;
        }
        // INHERIT, like null, takes the parent's policy: with parent ALLOW and child INHERIT the
        // result is ALLOW.
        if (cors == null || cors == CrossOriginSharingPolicy.INHERIT)
        {
            merged.cors = parent.cors;
        }
        if (deprecatedSince == null)
        {
            merged.deprecatedSince = parent.deprecatedSince;
        }
        // An empty documentation string is unset as well as null.
        if (documentation == null || documentation.isEmpty())
        {
            merged.documentation = parent.documentation;
        }
        // INHERIT and null take the parent's framing option, as for cors.
        if (frameOptions == null || frameOptions == FrameOptions.Option.INHERIT)
        {
            merged.frameOptions = parent.frameOptions;
        }
        // A child's own hook replaces the parent's in the result rather than joining it.
        if (hook == null)
        {
            merged.hook = parent.hook;
        }
        if (introducedSince == null)
        {
            merged.introducedSince = parent.introducedSince;
        }
        // Zero and negative sizes are unset: a method with 0 under a template with 25 gets 25.
        if (pageSize <= 0)
        {
            merged.pageSize = parent.pageSize;
        }
        // Only null and NONE inherit; NOT_PAGINATED is a set value and overrides a paginated
        // parent.
        if (pagination == null || pagination == PaginationStrategy.NONE)
        {
            merged.pagination = parent.pagination;
        }
        if (removedSince == null)
        {
            merged.removedSince = parent.removedSince;
        }
        if (requiresPrivilege == null || requiresPrivilege.isEmpty())
        {
            // An empty privilege name takes the parent's, so a child cannot drop a privilege its
            // parent requires.
            merged.requiresPrivilege = parent.requiresPrivilege;
        }
        if (transport == null || transport == Transport.Requirement.INHERIT)
        {
            // INHERIT and null take the parent's; when the parent is COMMON_DEFAULTS this gives
            // ANY.
            merged.transport = parent.transport;
        }
        // The result is a new instance here, even when nothing was unset.
        return merged.build();
    }

    /**
     * A builder starting from these settings.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    /**
     * The default number of items per page, 0 when not set.
     */
    public int pageSize()
    {
        return pageSize;
    }

    /**
     * True when read requests carry pagination: the strategy pages by item or by page, or no
     * strategy is set ({@code NONE}) and a page size is. {@code NOT_PAGINATED} turns it off.
     */
    public boolean paginated()
    {
        // With no strategy the page size decides: NONE with size 10 is paginated, NONE with size 0
        // is not. A set strategy ignores the size: ITEM_OFFSET with size 0 is paginated,
        // NOT_PAGINATED with size 10 is not.
        if (pagination == null || pagination == PaginationStrategy.NONE)
        {
            return pageSize > 0;
        }
        return pagination == PaginationStrategy.ITEM_OFFSET || pagination == PaginationStrategy.PAGE_OFFSET;
    }

    /**
     * The pagination strategy; null or {@code NONE} when not set.
     */
    public PaginationStrategy pagination()
    {
        return pagination;
    }

    public APIVersion removedSince()
    {
        return removedSince;
    }

    /**
     * The name of the privilege needed, or null.
     */
    public String requiresPrivilege()
    {
        return requiresPrivilege;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder("CommonMetaData [");
        b.append("requiresPrivilege=").append(requiresPrivilege);
        b.append(", cors=").append(cors);
        b.append(", allowedOrigins=").append(allowedOrigins);
        b.append(", accepts=").append(accepts);
        b.append(", pageSize=").append(pageSize);
        b.append(", pagination=").append(pagination);
        b.append(", frameOptions=").append(frameOptions);
        b.append(", transport=").append(transport);
        // The version fields are shown only when the settings belong to a versioned API; the hook
        // and documentation are not shown.
        if (apiDescription != null)
        {
            b.append(", api=").append(apiDescription.name());
            b.append(", introducedSince=").append(introducedSince);
            b.append(", deprecatedSince=").append(deprecatedSince);
            b.append(", removedSince=").append(removedSince);
        }
        b.append(']');
        return b.toString();
    }

    /**
     * The transport requests must use.
     */
    public Transport.Requirement transport()
    {
        return transport;
    }

    /**
     * Sets the settings of a {@link CommonMetaData}.
     */
    public static final class Builder
    {
        /**
         * Builders can be made only inside this class, as modify and the default constants do.
         */
        private Builder()
        {
        }

        private Builder(CommonMetaData existing)
        {
            // Copies the lists into fresh ArrayLists, so the builder owns lists separate from the
            // instance's unmodifiable ones.
            this.accepts = new ArrayList<>(existing.accepts);
            this.allowedOrigins = new ArrayList<>(existing.allowedOrigins);
            this.apiDescription = existing.apiDescription;
            this.cors = existing.cors;
            this.deprecatedSince = existing.deprecatedSince;
            this.documentation = existing.documentation;
            this.frameOptions = existing.frameOptions;
            this.hook = existing.hook;
            this.introducedSince = existing.introducedSince;
            this.pageSize = existing.pageSize;
            this.pagination = existing.pagination;
            this.removedSince = existing.removedSince;
            this.requiresPrivilege = existing.requiresPrivilege;
            this.transport = existing.transport;
        }

        public Builder accepts(String... accepts)
        {
            // Null clears the list, meaning any media type; the array is copied, so later changes
            // to it are not seen.
            this.accepts = accepts == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(accepts));
            return this;
        }

        public Builder allowedOrigins(Iterable<String> allowedOrigins)
        {
            // Replaces, not extends, the current list. Entries are trimmed and null or blank ones
            // dropped: [" x ", " ", null] gives ["x"], and a list of only blanks leaves it empty,
            // meaning every origin.
            this.allowedOrigins = new ArrayList<>();
            if (allowedOrigins != null)
            {
                for (String origin : allowedOrigins)
                {
                    if (origin != null && !origin.trim().isEmpty())
                    {
                        this.allowedOrigins.add(origin.trim());
                    }
                }
            }
            return this;
        }

        public Builder apiDescription(APIDescription apiDescription)
        {
            this.apiDescription = apiDescription;
            return this;
        }

        public CommonMetaData build()
        {
            // Each call makes a new instance with its own list copies, so a builder can be built,
            // changed and built again.
            return new CommonMetaData(this);
        }

        public Builder cors(CrossOriginSharingPolicy cors)
        {
            this.cors = cors;
            return this;
        }

        public Builder deprecatedSince(APIVersion deprecatedSince)
        {
            this.deprecatedSince = deprecatedSince;
            return this;
        }

        public Builder documentation(String documentation)
        {
            this.documentation = documentation;
            return this;
        }

        public Builder frameOptions(FrameOptions.Option frameOptions)
        {
            this.frameOptions = frameOptions;
            return this;
        }

        public Builder hook(DispatchHook hook)
        {
            this.hook = hook;
            return this;
        }

        public Builder introducedSince(APIVersion introducedSince)
        {
            this.introducedSince = introducedSince;
            return this;
        }

        public Builder pageSize(int pageSize)
        {
            // No range check here; 0 or less reads as unset in merge and paginated.
            this.pageSize = pageSize;
            return this;
        }

        public Builder pagination(PaginationStrategy pagination)
        {
            this.pagination = pagination;
            return this;
        }

        public Builder removedSince(APIVersion removedSince)
        {
            this.removedSince = removedSince;
            return this;
        }

        public Builder requiresPrivilege(String requiresPrivilege)
        {
            // Null or empty means no privilege of this element's own; merge then takes the
            // parent's.
            this.requiresPrivilege = requiresPrivilege;
            return this;
        }

        public Builder transport(Transport.Requirement transport)
        {
            this.transport = transport;
            return this;
        }

        /**
         * Start empty, which the getters read as any media type and every origin.
         */
        private List<String> accepts = new ArrayList<>();
        private List<String> allowedOrigins = new ArrayList<>();
        private APIDescription apiDescription;
        private CrossOriginSharingPolicy cors;
        private APIVersion deprecatedSince;
        private String documentation;
        private FrameOptions.Option frameOptions;
        private DispatchHook hook;
        private APIVersion introducedSince;
        private int pageSize;
        private PaginationStrategy pagination;
        private APIVersion removedSince;
        private String requiresPrivilege;
        private Transport.Requirement transport;
    }

    /**
     * The settings of a dispatcher when it declares none: cross origin requests allowed, any
     * transport, everything else unset.
     */
    public static final CommonMetaData COMMON_DEFAULTS = new Builder().cors(CrossOriginSharingPolicy.ALLOW).transport(Transport.Requirement.ANY).build();

    /**
     * The settings of a path template or method when it declares none: everything taken from the
     * enclosing element.
     */
    public static final CommonMetaData INHERIT_DEFAULTS = new Builder().build();

    /**
     * Unmodifiable copies made at construction; empty means unset for merge.
     */
    private final List<String> accepts;
    private final List<String> allowedOrigins;
    private final APIDescription apiDescription;
    private final CrossOriginSharingPolicy cors;
    private final APIVersion deprecatedSince;
    private final String documentation;
    private final FrameOptions.Option frameOptions;
    /**
     * Compared by identity in equals and left out of hashCode and toString.
     */
    private final DispatchHook hook;
    private final APIVersion introducedSince;
    private final int pageSize;
    private final PaginationStrategy pagination;
    private final APIVersion removedSince;
    private final String requiresPrivilege;
    private final Transport.Requirement transport;
}
