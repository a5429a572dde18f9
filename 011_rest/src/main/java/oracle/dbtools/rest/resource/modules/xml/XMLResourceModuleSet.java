/*
 * Reads XML resource module definitions into dispatch metadata and serves requests that match it.
 * The Builder parses each stream through deps.modules and turns the module into one
 * DispatchMetaData carrying privilege, pre-hook, page size, origins and a path template per
 * resource template and URI prefix. It wraps that metadata in a MetadataAdapter and collects it
 * into an immutable list. The built set hands the list to a Dispatcher servlet, where a
 * ModulesChooser scores requests and a ModulesDispatcherDelegate services them. Matching scores
 * are wrapped as XMLResourceHandlerScore so the chosen handler can be re-resolved per HTTP method
 * and its generator metadata reached.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Lists;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.versioning.StaticAPIVersions;

/**
 * A list of XMLResourceModule object(s) to deploy.
 */
public class XMLResourceModuleSet {
  
  /**
   * Adapted modules in the order they were added; the Builder supplies an immutable list.
   */
  private final Iterable<Dispatchable<ServletRequest>> metadata;
  
  XMLResourceModuleSet(Iterable<Dispatchable<ServletRequest>> metadata) {
    this.metadata = metadata;
  }
  
  /**
   * Each call creates a fresh Dispatcher over the same metadata; the generators go only to the
   * servicing delegate, not to request matching.
   */
  public DispatchableServlet dispatcher(DispatchableServletDependencies deps, ResourceGenerators generators) {
    return new Dispatcher(deps, generators, metadata);
  }
  
  @Override
  public String toString() {
    // Each MetadataAdapter prints its DispatchMetaData, so this lists the modules' metadata
    // separated by commas.
    return Iterables.join(metadata, ", ");
  }
  
  /**
   * Collects the dispatch metadata of every module read into this set.
   */
  List<DispatchMetaData> dispatchMetaData() {
    List<DispatchMetaData> dispatchMetaData = new ArrayList<>();
    for (Dispatchable<ServletRequest> dispatchable : metadata) {
      // Entries of any other Dispatchable type are skipped; the Builder adds only MetadataAdapter
      // instances.
      if (dispatchable instanceof MetadataAdapter) {
        dispatchMetaData.add(((MetadataAdapter) dispatchable).metadata);
      }
    }
    return dispatchMetaData;
  }
  
  /**
   * Builder for {@link XMLResourceModuleSet}.
   */
  public static class Builder {
    
    private final Dependencies deps;
    private final ImmutableList.Builder<Dispatchable<ServletRequest>> metadata;
    /**
     * Starts as deps.modulePrivileges and is read during each add, so a replacement affects only
     * modules added after it is set.
     */
    private ModulePrivileges modulePrivileges;
    
    public Builder(Dependencies deps) {
      this.deps = deps;
      this.modulePrivileges = deps.modulePrivileges;
      metadata = deps.lists.builder();
    }
    
    public Builder add(APIDescription belongsTo, InputStream in) throws IOException {
      // Fails fast with NullPointerException before any parsing is attempted.
      Objects.requireNonNull(in);
      XMLResourceModule module = deps.modules.read(in);
      DispatchMetaData moduleMetadata = read(module, belongsTo);
      metadata.add(new MetadataAdapter(moduleMetadata));
      return this;
    }
    
    /**
     * Unversioned variant: passing null makes read register templates once under the module's own
     * prefix.
     */
    public Builder add(InputStream in) throws IOException {
      Objects.requireNonNull(in);
      XMLResourceModule module = deps.modules.read(in);
      DispatchMetaData moduleMetadata = read(module, null);
      metadata.add(new MetadataAdapter(moduleMetadata));
      return this;
    }
    public XMLResourceModuleSet build() {
      return new XMLResourceModuleSet(metadata.build());
    }
    
    public Builder modulePrivileges(ModulePrivileges modulePrivileges) {
      this.modulePrivileges = modulePrivileges;
      return this;
    }
    
    /**
     * Called once per URI prefix, so a versioned module gets the same templates repeated under
     * every prefix, all accumulated into one metadata builder.
     */
    protected void buildPathTemplates(XMLResourceModule module, String uriPrefix, DispatchMetaData.Builder metadata) {
      for (XMLResourceTemplate template : module.templates()) {
        RoutePattern pattern = deps.routes.servicePattern(uriPrefix, template.pattern());
        PathTemplateMetaData.Builder pathTemplate = PathTemplateMetaData.builder(pattern);
              
        // The flag is per template and shared by all its handlers: a template with GET and PUT
        // handlers marks both as editable, while one with only GET stays read-only.
        boolean editable = false;
        
        for (XMLResourceHandler handler : template.handlers()) {
          // A handler without a method counts as GET below, so it never makes the template
          // editable.
          if ((handler.method() != null) && !HttpMethod.isRead(handler.method())) {
            editable = true;
            break;
          }
        }
        
        for (XMLResourceHandler handler : template.handlers()) {
          
          // Handlers with no declared method default to GET.
          String httpMethod = HttpMethod.GET.method();        
          if (handler.method() != null)
            httpMethod = handler.method();
          
          MethodMetaData.Builder method = MethodMetaData.builder(httpMethod);
          ResourceGeneratorMetadata.Builder handlerBuilder = ResourceGeneratorMetadataImpl.builder();
          handlerBuilder.content(handler.content());
          handlerBuilder.sourceType(handler.type());
          // Each parameter's generator type comes from its declared type name resolved within its
          // type system, then mapped to a Kind type.
          for (ResourceParameter parameter : handler.parameters()) {
            handlerBuilder.add(
              ResourceGeneratorParameterImpl
                .builder()
                .name(parameter.name())
                .aliasing(parameter.aliasing())
                .kind(parameter.kind())
                .access(parameter.access())
                .type(ResourceGeneratorParameter.Kind.xmlType(
                    ResourceGeneratorParameter.Kind.xmlTypeName(parameter.type(), parameter.typeSystem())))
                .build());
          }
          handlerBuilder.pattern(pattern);
          handlerBuilder.etag(template.etag());
          handlerBuilder.editable(editable);
          // Pagination is derived per handler from the module, the handler and the shared resource
          // generators.
          handlerBuilder.pagination(new XMLPaginationMetadata(module, handler, deps.resourceGenerators));
          method.handle(handlerBuilder.build());
          // One MethodMetaData per handler is added to the template; its handle is the generator
          // metadata later read by resourceGeneratorMetadata().
          pathTemplate.add(method.build());
        }
        
        metadata.pathTemplate(pathTemplate.build());
      }
    }
    
    /**
     * belongsTo null means an unversioned module; otherwise templates are published under each
     * version path plus, when current, under latest and stable.
     */
    private DispatchMetaData read(XMLResourceModule module, APIDescription belongsTo) {
      
      // A missing module prefix is treated as empty, so templates sit directly under the service
      // pattern root.
      String uriPrefix = "";
      if (module.uriPrefix() != null)
        uriPrefix = module.uriPrefix();
      
      DispatchMetaData.Builder metadata = DispatchMetaData.builder();
      
      // The privilege is looked up by module name; a null result leaves the module without a
      // privilege requirement.
      if (modulePrivileges != null) {
        String privilege = modulePrivileges.modulePrivilege(module.name());
        if (privilege != null) {
          metadata.requiresPrivilege(privilege);
        }
      }
      
      String preHook = module.preHook();      
      // A pre-hook is attached only when the module names one and hook lookup is available;
      // otherwise the name is ignored.
      if (preHook != null && deps.hooks != null) {
        DispatchHook hook = deps.hooks.dispatchHook(preHook);
        metadata.hook(hook);
      }
      
      metadata.pageSize(module.pageSize());
      metadata.allowedOrigins(module.originsAllowed());
      
      if (null == belongsTo) {
        buildPathTemplates(module, uriPrefix, metadata);
      } else {
        // With a leading slash, URI resolution would treat the prefix as an absolute path and
        // discard the version segment; stripping it makes "/cdb/" resolve as base, version, then
        // "cdb/".
        if (uriPrefix.startsWith("/")) {
          uriPrefix = uriPrefix.substring(1);
        }
        
        // Example: versions 1 and 2 with prefix "cdb/" register the templates twice, under base +
        // "1/cdb/" and base + "2/cdb/"; the trailing slash after the version number keeps the
        // prefix from replacing it.
        for (APIVersion ver : belongsTo.versions()) {
          String versionedUriPrefix =
            URIs.create(belongsTo.basePath())
            .resolve(ver.versionNumber()+"/")
            .resolve(uriPrefix)
            .toString();
  
          buildPathTemplates(module, versionedUriPrefix, metadata);
        }
        
        // Only the description whose latest version equals the platform's latest also gets
        // "latest/" and "stable/" aliases, each a full copy of the templates.
        if (StaticAPIVersions.instance().latest()
          .equals(belongsTo.latest())) {
          String versionedUriPrefix =
            URIs.create(belongsTo.basePath())
              .resolve("latest/")
              .resolve(uriPrefix)
              .toString();
  
          buildPathTemplates(module, versionedUriPrefix, metadata);
          
          String stableUriPrefix =
            URIs.create(belongsTo.basePath())
            .resolve("stable/")
            .resolve(uriPrefix)
            .toString();
          
          buildPathTemplates(module, stableUriPrefix, metadata);
        }
        
        // Lifecycle fields and the description are set once per module, after all prefixes, and
        // apply to every template registered above.
        metadata.introducedSince(belongsTo.introducedSince());
        metadata.deprecatedSince(belongsTo.deprecatedSince());
        metadata.removedSince(belongsTo.removedSince());
        metadata.apiDescription(belongsTo);
      }
      
      return metadata.build();
    }
  }
  
  public static class Dependencies {
    public final ResourceGenerators resourceGenerators;
    final JDBCDispatchHooks hooks;
    /**
     * Always the Immutables list factory, so every set built from these dependencies holds an
     * immutable list.
     */
    final Lists lists = Immutables.lists();
    final ModulePrivileges modulePrivileges;
    final XMLResourceModules modules;
    final PathTemplates pathTemplates;
    final ResourceModulePatterns routes;
    
    public Dependencies(XMLResourceModules modules, PathTemplates pathTemplates,
                        ResourceModulePatterns routes, JDBCDispatchHooks hooks,
                        ModulePrivileges modulePrivileges, ResourceGenerators resourceGenerators) {
      this.modules = modules;
      this.pathTemplates = pathTemplates;
      this.routes = routes;
      this.modulePrivileges = modulePrivileges;
      this.hooks = hooks;
      this.resourceGenerators = resourceGenerators;
    }
  }
  
  /**
   * An inner class, so each instance is tied to the set that created it.
   */
  private final class Dispatcher extends DispatchableServletBase {
    private final ModulesChooser chooser;
    private final ModulesDispatcherDelegate delegate;
    private static final long serialVersionUID = 2375666622941514128L;
    
    private Dispatcher(DispatchableServletDependencies deps, ResourceGenerators generators, Iterable<Dispatchable<ServletRequest>> metadata) {
      super(deps);
      // Request matching uses only the metadata; log and timers come from the servlet
      // dependencies.
      chooser = new ModulesChooser(deps.log(), deps.timers(), metadata);
      delegate = new ModulesDispatcherDelegate(deps, generators);
    }
    
    @Override
    public DispatchScore canDispatch(ServletRequest request) {
      return chooser.canDispatch(request);
    }
    
    /**
     * Every HTTP method goes to the same delegate; method selection happens through the handler
     * scores, not here.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      delegate.service(req, resp);
    }
  }
  
  private static class MetadataAdapter implements Dispatchable<ServletRequest> {
    private final DispatchMetaData metadata;
    
    MetadataAdapter(DispatchMetaData metadata) {
      this.metadata = metadata;
    }
    
    @Override
    public DispatchScore canDispatch(ServletRequest request) {
      // Non-matches and matches of other score types are returned unchanged; only a MetaDataScore
      // match is wrapped so handler resolution can use the metadata.
      DispatchScore score = metadata.canDispatch(request);
      if (score.isMatch() && score instanceof MetaDataScore) {
        return new XMLResourceHandlerScore(metadata, (MetaDataScore)score);
      }
      return score;
    }
    
    @Override
    public String toString() {
      return metadata.toString();
    }
  }
  
  /**
   * Pairs the module metadata with its match so all queries except handler resolution delegate to
   * the original score.
   */
  private static class XMLResourceHandlerScore implements ResourceHandlerScore {
    private final DispatchMetaData metadata;
    private final MetaDataScore score;
    
    private XMLResourceHandlerScore(DispatchMetaData metadata, MetaDataScore score) {
      this.metadata = metadata;
      this.score = score;
    }
    
    public Iterable<String> allowedOrigins() {
      return score.allowedOrigins();
    }
    
    @Override
    public CommonMetaData common() {
      return score.common();
    }
    
    @Override
    public int compareTo(DispatchScore o) {
      return score.compareTo(o);
    }
    
    @Override
    public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {
      // Re-scores against the HTTP request; a score carrying allowed methods means the path
      // matched but the method did not, which becomes MethodNotAllowedException with that list.
      DispatchScore score = metadata.canDispatch(request);
      
      if (score instanceof HasAllowedMethods) {
        throw new MethodNotAllowedException(((HasAllowedMethods) score).allowedMethods());
      }
      
      // Any other outcome is assumed to be a MetaDataScore; a different type would fail here with
      // ClassCastException.
      MetaDataScore match = (MetaDataScore)score;
      return new XMLResourceHandlerScore(metadata, match);
    }
    
    @Override
    public boolean isMatch() {
      // Instances are only created from matching scores, so this never reports a miss.
      return true;
    }
    
    @Override
    public RoutePattern pattern() {
      return score.pattern();
    }
    
    public CrossOriginSharingPolicy policy() {
      return score.policy();
    }
    
    @Override
    public ResourceGeneratorMetadata resourceGeneratorMetadata() {
      // The handle was set from the ResourceGeneratorMetadata built in buildPathTemplates, which
      // makes this cast hold for modules read by the Builder.
      return (ResourceGeneratorMetadata)score.handle();
    }
  }
}
