/*
 * An injectable factory that hands out file and directory builders, each stamped with the clock's
 * time when the builder is requested. Its clock, log and streams fields are package-visible so
 * that nodes built here can use them, as directory builders do with the clock.
 */
package oracle.dbtools.fs;

import javax.inject.Inject;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.fs.spi.FileSystemFile;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.fs.spi.FileSystemTrees;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A factory to create file system nodes of various types.
 *
 */
@Provides
public class FileSystemTreesProvider implements FileSystemTrees {

	@Inject
	public FileSystemTreesProvider(Log log, TimingClock clock, IOStreams streams) {
		this.log = log;
		this.clock = clock;
		this.streams = streams;
	}

	@Override
	public FileSystemFile.Builder fileBuilder() {
		// The clock is read here, once per builder request.
		return new FileSystemFileImpl.Builder(this, clock.now());
	}

	@Override
	public FileSystemTree.Builder treeBuilder() {
		return new FileSystemTreeImpl.Builder(this, clock.now());
	}

	final TimingClock clock;
	final Log log;
	final IOStreams streams;
}
