/*
 * Collects, once per application, the ordinary REST modules into one XMLResourceModuleSet. It
 * loads first the module paths of every API description, in API-name order, then the modules
 * listed by the static manifests. Both sources go through add, which resolves the path as a
 * class-loader resource and feeds its stream to the builder. The stream is tagged with its owning
 * API, or with null for manifest modules.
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
public class StaticModules {

	@Inject
	StaticModules(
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
		    for (String modulePath : api.modulePaths()) {
	            add(metadata, modulePath, log, classLoaderResources, api);
		    }
	    }
	    // Manifest modules belong to no API, so null is passed as the API description.
	    for (String modulePath : manifests.modules()) {
            add(metadata, modulePath, log, classLoaderResources, null);
	    }
        this.metadata = metadata.build();
	}
	
	/**
	 * A missing resource is logged as a warning such as "failed to locate module: m.xml for API:
	 * p", with the API suffix only when api is non-null. An IOException while reading is logged as
	 * severe. In both cases control returns normally, so the caller's loop continues with the next
	 * path.
	 */
	protected void add(XMLResourceModuleSet.Builder moduleMetadata, String modulePath, Log log, ClassLoaderResources classLoaderResources, APIDescription api) {
	    final Resource moduleResource = classLoaderResources.get(modulePath);
        if (moduleResource == null) {
            String msg = "failed to locate module: "+modulePath;
            if (api!=null) {
            	msg +=" for API: "+api.name();
            }
            log.warning(msg);
        } else {
	        try {
	            try (InputStream in = moduleResource.inputStream()) {
	                moduleMetadata.add(api, in);
	            }
	        } catch (IOException e) {
	            log.severe(e);
	        }
	    }
	}
	
    XMLResourceModuleSet metadata() {
        return this.metadata;
    }

	private final XMLResourceModuleSet metadata;
	
}
