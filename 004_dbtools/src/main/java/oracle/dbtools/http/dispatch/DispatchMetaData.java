/*
 * Holds one dispatchable resource: its type, handle, common metadata and path templates, with the
 * templates compiled into a route pattern set at construction. canDispatch matches the request
 * path against those routes, then looks for a method on the matched template. A method hit gives a
 * MetaDataScore, a path-only hit gives an AllowedMethodsScore, and no path hit gives
 * CANNOT_DISPATCH. Changes go through the nested Builder, which copies the fields into a
 * DispatchState and builds a new instance from it.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.builder.Version;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIVersion;

/** Wrapper for the complete set of metadata, including common/path/method level variables. */
public class DispatchMetaData implements Dispatchable<ServletRequest>, HasCommonMetaData {
    private final DispatchableResourceType type;
    private final CommonMetaData common;
    private final Object handle;
    private final RoutePatternSet<PathTemplateMetaData> routes;
    private final PathTemplateMetaData[] pathTemplates;
    private final String describedBy;

    /**
     * Route patterns are built here from each template's pattern, with the template as the target,
     * so routes and pathTemplates describe the same templates.
     */
    private DispatchMetaData(DispatchableResourceType type, Object handle, CommonMetaData security,
                    String describedBy, PathTemplateMetaData... pathTemplates) {
        this.type = type;
        this.handle = handle;
        this.common = security;
        this.describedBy = describedBy;
        this.pathTemplates = pathTemplates;
        RoutePatternSet.Builder<PathTemplateMetaData> routes = ROUTE_PATTERNS.patternSet(PathTemplateMetaData.class);
        for ( PathTemplateMetaData pathTemplate : pathTemplates )
            routes.add(pathTemplate.pattern(), pathTemplate);
        this.routes = routes.build();
    }
    
    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        // Non-HTTP requests, and HTTP checks that yield null, fall back to CANNOT_DISPATCH, so
        // callers never get null from this method.
        DispatchScore score = null;
        boolean isHttpRequest = (request instanceof HttpServletRequest);
        if (isHttpRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            score = canDispatch(httpRequest);
        }
        if ( null == score) {
            score = DispatchScore.CANNOT_DISPATCH;
        }
        return score;
    }

    /** The common meta data for this dispatchable. */
    @Override
    public CommonMetaData common() { return common; }

    /**
     * The dispatch handle.
     */
    public Object handle() { return handle; }

    public Builder modify() { return builder(this); }

    public PathTemplateMetaData[] pathTemplates() { return pathTemplates; }

    public RoutePatternSet<PathTemplateMetaData> routes() { return routes; }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\ncommon: ").append(common);
        builder.append("\npathTemplates:\n");
        for ( PathTemplateMetaData pathTemplate : pathTemplates ) {
            builder.append(pathTemplate);
        }
        builder.append("\n");
        return builder.toString();
    }

    /** Whether this dispatch points to built in functionality or to user plugin functionality. */
    public DispatchableResourceType type() { return type; }
 
    /** Check if this resource can handle the given HTTP request and score the match. */
    protected DispatchScore canDispatch(final HttpServletRequest request) {
        final String method = request.getMethod();
        DispatchScore score = null;
        // choose picks the template whose pattern matches the request; null means no path matched.
        MatchedTarget<PathTemplateMetaData> target = routes.choose(request);
        if ( target != null ) {
            PathTemplateMetaData pathTemplate = target.target();
            // The first method whose matches accepts the request method wins, and the loop stops
            // there.
            for ( MethodMetaData mthd : pathTemplate.methods() ) {
                if (mthd.matches(method)) {
                    score = new MetaDataScore(0, this, pathTemplate, mthd);
                    break;
                }
            }
            // The path matched but no method did, so the score carries the template's accepted
            // methods and the client can be told what is allowed.
            if (score == null) {
                score = new AllowedMethodsScore(0, this, pathTemplate);
            }
            return score;
        }
        score = DispatchScore.CANNOT_DISPATCH;
        return score;
    }
    
    /**
     * Returns null unless there is common metadata with an API description; the version is then
     * resolved by that description from the request URI.
     */
    public APIVersion apiVersion(final HttpServletRequest request) {
        if (null != common && null != common.apiDescription()) {
            UriRequest uri = UriRequest.uriRequest(request);
            return common.apiDescription().version(uri);
        }
        return null;
    }
    
    public static Builder builder() {
        // A fresh builder starts from a built-in resource with no handle, default common metadata,
        // no describedBy and no path templates.
        return builder(new  DispatchMetaData(DispatchableResourceType.BUILT_IN_RESOURCE, null, CommonMetaData.COMMON_DEFAULTS, null));
    }
    
    public static Builder  builder(DispatchMetaData existing) { return new Builder(existing); }

    public static class Builder extends HasCommonBuilder<DispatchMetaData, DispatchState> {

        protected Builder(DispatchMetaData existing) { super(existing); }

        public Builder describedBy(String describedBy) {
            state().describedBy = describedBy;
            modified();
            return this;
        }

        public Builder handle(Object handle) {
            state().handle = handle;
            modified();
            return this;
        }

        public Builder pathTemplate(PathTemplateMetaData pathTemplate) {
            // A template that reports overlaps switches the whole resource to the overlapping
            // built-in type; adding later templates without overlaps does not switch it back.
            if (pathTemplate.hasOverlaps()) {
                type(DispatchableResourceType.BUILT_IN_OVERLAPPING_RESOURCE);
            }
            this.state().pathTemplates.add(pathTemplate);
            modified();
            return this;
        }
        
        public Builder type(DispatchableResourceType type) {
            this.state().type = type;
            modified();
            return this;
        }

        @Override
        protected DispatchState existingState(DispatchMetaData instance) {
            // Copies the instance's field values, including its path templates, into a mutable
            // state for the builder.
            return new DispatchState(instance.type(), instance.handle(), instance.common(), instance.describedBy, instance.pathTemplates());
        }
        
        @Override
        protected DispatchMetaData newInstance(DispatchState state, Version version) {
            // The template list is turned back into an array, and the new instance rebuilds its
            // route set from that array.
            return new DispatchMetaData(state.type, state.handle, state.common(), state.describedBy,
                            state.pathTemplates.toArray(new PathTemplateMetaData[state.pathTemplates.size()]));
        }
        
        @Override
        protected DispatchState newState(DispatchState existing) {
            // Copies an existing state into a new one with its own template list, so adding
            // templates to one state does not change the other.
            return new DispatchState(existing.type, existing.handle, existing.common(), existing.describedBy,
                            existing.pathTemplates.toArray(new PathTemplateMetaData[existing.pathTemplates.size()]));
        }
    }

    /**
     * Mutable builder state; type defaults to a built-in resource, but the constructor always
     * overwrites it.
     */
    static class DispatchState extends CommonState {

        final List<PathTemplateMetaData> pathTemplates = new ArrayList<>();
        DispatchHook hook;
        DispatchableResourceType type = DispatchableResourceType.BUILT_IN_RESOURCE;

        DispatchState(DispatchableResourceType type, Object handle, CommonMetaData security, String describedBy,
                        PathTemplateMetaData... pathTemplates) {
            super(security);
            this.type = type;
            this.handle = handle;
            this.describedBy = describedBy;
            Iterables.add(this.pathTemplates, Iterables.iterable(pathTemplates));
        }

        Object handle;
        private String describedBy;
     
    }

    /**
     * Shared factory for route pattern sets, used by every constructor call; it is set when the
     * class initializes, before any instance is created.
     */
    private static final RoutePatterns ROUTE_PATTERNS = RoutePatterns.getInstance();

	
}
