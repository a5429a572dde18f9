/*
 * Builds the resource module set for one pool folder by adding each *.xml file under
 * metadata/modules/ to an XMLResourceModuleSet builder that carries the pool's module privileges.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolModules;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

class LocalPoolModules implements JDBCPoolModules {

	LocalPoolModules(Log log, XMLResourceModuleSet.Dependencies deps, LocalPoolPrivileges privileges, Path folder) {
		XMLResourceModuleSet.Builder modules = new XMLResourceModuleSet.Builder(deps).modulePrivileges(privileges);
		Path metadataFolder = folder.resolve("metadata/modules/");
		if (Files.exists(metadataFolder)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(metadataFolder, "*.xml")) {
                for (Path child : children) {
                	// A file that fails to read or parse is logged and skipped, so the remaining
                	// files still load.
                	try (InputStream in = Files.newInputStream(child)) {
                		modules.add(in);
                	} catch (Throwable t) {
                		log.severe("Error occurred reading: " + child.toString());
                		log.severe(t);
                	}
                }
            } catch (IOException e) {
            	// If listing the folder fails, the set is built from the files added before the
            	// failure.
            	log.severe(e);
            }
		} else {
			// A missing folder is logged at finer level only and yields a set built without any
			// module files.
			log.finer(metadataFolder.toString() + " does not exist");
		}
		this.modules = modules.build();
	}
	
	@Override
	public XMLResourceModuleSet metadata() {
		return modules;
	}
	
	private final XMLResourceModuleSet modules;
}
