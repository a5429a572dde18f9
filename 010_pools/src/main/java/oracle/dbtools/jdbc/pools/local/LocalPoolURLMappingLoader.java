/*
 * Maps an HTTP request to a local pool kept as a subfolder of jdbc/ under the configuration
 * folder. load() first tries the subfolder named by the request's first path segment, then scans
 * every mappable subfolder, returning the first non-null mapping. Each candidate gets a fresh
 * LocalPoolLocator and, if it holds pool.xml, a JDBCPoolURLMapper built with the shared pool cache
 * and that folder's request mapper.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolURLMapper;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;

@Provides
public class LocalPoolURLMappingLoader implements URLMappingLoader {
	
	@Inject
	public LocalPoolURLMappingLoader(DatabaseURLMappingDependencies deps, Configuration globalSettings, @Named("conf-folder") @Optional Path confFolder, JDBCPoolCache poolCache, Wallets wallets, LocalResourceModules localModules) {
		this.deps = deps;
		this.globalSettings = globalSettings;
		// Without a configuration folder poolsFolder stays null and load() returns null for every
		// request.
		this.poolsFolder = confFolder == null ? null : confFolder.resolve(JDBC_POOLS_FOLDER);
		this.poolCache = poolCache;
		this.mappers = new LocalPoolRequestMappers(deps.log, deps.requestMappers);
		this.wallets = wallets;
		this.localModules = localModules;
	}

	public JDBCDataSource jdbcDataSource() {	
		return null;
	}
	
	public URLMapping load(ServletRequest req) {
		if (poolsFolder == null) {
			return null;
		}
		if (!(req instanceof HttpServletRequest)) {
			return null;
		}
		if (!Files.exists(poolsFolder)) {
			return null;
		}
		HttpServletRequest request = (HttpServletRequest)req;
		// try the pool folder named by the first path segment before scanning all pool folders
		String maybePathMapping = UriRequest.uriRequest(request).getFirstPathSegment();
		// A null segment resolves to the pools folder itself, which the child check rejects; e.g.
		// segment "sales" gives jdbc/sales, which passes it.
		Path maybePoolFolder = poolsFolder.resolve(maybePathMapping == null ? "" : maybePathMapping);
		if (isPoolsFolderChild(maybePoolFolder) && isMappable(maybePoolFolder)) {
			URLMapping mapping = mapPoolFolder(maybePoolFolder, request);
			if (mapping != null) {
				return mapping;
			}
		}
        // The scan may try the fast-path folder again; entries come in directory order, so with
        // several matching folders the one returned depends on the file system.
        try (DirectoryStream<Path> children = Files.newDirectoryStream(poolsFolder, IS_MAPPABLE)) {
            for (Path child : children) {
            	URLMapping mapping = mapPoolFolder(child, request);
            	if (mapping != null) {
            		return mapping;
            	}
            }
        } catch (IOException e) {
        	deps.log.severe(e);
        }
		return null;
	}
	
	// only direct children of the pools folder are pool folders
	private boolean isPoolsFolderChild(Path maybePoolFolder) {
		// Normalizing removes "." and "..", so a segment such as ".." lands outside the pools
		// folder and fails the parent comparison.
		Path base = poolsFolder.normalize();
		Path candidate = maybePoolFolder.normalize();
		return base.equals(candidate.getParent());
	}
	
	private boolean isMappable(Path maybePoolFolder) {
		try {
			return IS_MAPPABLE.accept(maybePoolFolder);
		} catch (IOException e) {
			deps.log.fine(e);
		}
		return false;
	}
	
	private LocalPoolLocator locator(Path poolFolder) {
		return new LocalPoolLocator(globalSettings, wallets, localModules, poolFolder);
	}
	
	private URLMapping mapPoolFolder(Path maybePoolFolder, HttpServletRequest request) {
		LocalPoolLocator locator = locator(maybePoolFolder);
		// Folders without pool.xml give null; otherwise the JDBCPoolURLMapper decides, and its
		// null result lets load() move on.
		if (locator.isPoolFolder()) {
			RequestMapper mapper = mappers.mapper(maybePoolFolder);
			JDBCPoolURLMapper mapping = new JDBCPoolURLMapper(deps, poolCache, mapper, locator);
			URLMapping match = mapping.map(request);
			return match;
		}
		return null;
	}

	private static final MappableFolder IS_MAPPABLE = new MappableFolder();
	private static final String JDBC_POOLS_FOLDER = "jdbc/";
	
	private final DatabaseURLMappingDependencies deps;
	private final Configuration globalSettings;
	private final LocalResourceModules localModules;
	private final LocalPoolRequestMappers mappers;
	private final JDBCPoolCache poolCache;
	private final Path poolsFolder;
	private final Wallets wallets;
	
	// directories whose names start with "_" are not pool folders
	private static class MappableFolder implements DirectoryStream.Filter<Path> {
		
		@Override
		public boolean accept(Path entry) throws IOException {
			return Files.isDirectory(entry)
					&& !entry.getFileName().toString().startsWith("_");
		}
	}
}
