/*
 * Builds, once per application, the set of administrative REST modules declared by every
 * registered API description. Each admin module path is resolved as a class-loader resource and
 * streamed into an XMLResourceModuleSet.Builder together with its API description. The builder
 * gets its collaborators through a Dependencies bundle, and the finished set is exposed through
 * metadata.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides
@ApplicationScoped
public class StaticAdminModules {

	@Inject
	StaticAdminModules(
		Log log,
        StaticManifests manifests,
        ClassLoaderResources classLoaderResources,
        XMLResourceModules modules,
        PathTemplates uriTemplates,
        ResourceModulePatterns routes,
        JDBCDispatchHooks hooks,
        StaticPrivileges privileges,
        ResourceGenerators resourceGenerators,
        APIDescriptions apiDescriptions
	) {
        
        XMLResourceModuleSet.Dependencies deps = new XMLResourceModuleSet.Dependencies(
    		modules,
            uriTemplates,
            routes,
            hooks,
            privileges,
            resourceGenerators
		);
        XMLResourceModuleSet.Builder metadata = new XMLResourceModuleSet.Builder(deps);
	    for (String pluginName : apiDescriptions.names()) {
	        APIDescription api = apiDescriptions.api(pluginName);
		    // A path that cannot be found is logged as a warning naming both the module and the
		    // API, and then skipped.
		    for (String modulePath : api.adminModulePaths()) {
			    final Resource moduleResource = classLoaderResources.get(modulePath);
	            if (moduleResource == null) {
	                log.warning("failed to locate module: "+modulePath +" for API: "+pluginName);
	                continue;
	            }
		        try {
		            // The stream is closed before the next path; a read failure is logged as
		            // severe, and loading continues with the remaining paths.
		            try (InputStream in = moduleResource.inputStream()) {
		                metadata.add(api, in);
		            }
		        } catch (IOException e) {
		            log.severe(e);
		        }
		    }
	    }
        // Built once in the constructor; every later call to metadata returns this same set.
        this.metadata = metadata.build();
	}
	
    XMLResourceModuleSet metadata() {
        return this.metadata;
    }

	private final XMLResourceModuleSet metadata;
}
