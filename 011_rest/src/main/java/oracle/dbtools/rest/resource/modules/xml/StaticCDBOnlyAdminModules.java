/*
 * Loads, once per application, the administrative REST modules that each API description lists as
 * CDB-only, into one XMLResourceModuleSet. It walks the API names and resolves each CDB-only admin
 * module path through the class loader. Each stream is fed, with its API description, to a builder
 * wired with the shared dependencies, and metadata returns the finished set.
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
public class StaticCDBOnlyAdminModules {

	@Inject
	StaticCDBOnlyAdminModules(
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
		    // Paths come only from cdbOnlyAdminModulePaths, so modules listed only among the
		    // ordinary admin paths are not loaded here.
		    for (String modulePath : api.cdbOnlyAdminModulePaths()) {
			    final Resource moduleResource = classLoaderResources.get(modulePath);
	            // A missing resource produces a warning with the module path and API name, then
	            // the loop moves on to the next path.
	            if (moduleResource == null) {
	                log.warning("failed to locate module: "+modulePath +" for API: "+pluginName);
	                continue;
	            }
		        try {
		            // try-with-resources closes each stream; an IOException from opening, reading
		            // or closing is logged as severe without stopping the loop.
		            try (InputStream in = moduleResource.inputStream()) {
		                metadata.add(api, in);
		            }
		        } catch (IOException e) {
		            log.severe(e);
		        }
		    }
	    }
        this.metadata = metadata.build();
	}
	
    XMLResourceModuleSet metadata() {
        return this.metadata;
    }

	private final XMLResourceModuleSet metadata;
}
