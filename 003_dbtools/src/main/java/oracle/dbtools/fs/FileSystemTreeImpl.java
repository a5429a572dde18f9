/*
 * An in-memory directory that maps child names, kept sorted, to file or directory nodes, plus a
 * Builder for editing it by slash-separated path. Edits start with modify(), which deep-copies the
 * directory tree into a Builder. The Builder walks each path down nested directories to the final
 * parent and applies create, update, delete or mkdirs there. build() copies again, so built trees
 * and the working copy never share directory objects, while file nodes are shared between copies.
 * The path-based channel, stream and attribute methods throw, so callers traverse with accept()
 * and a visitor instead.
 */
package oracle.dbtools.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;

class FileSystemTreeImpl implements FileSystemTree {

	static class Builder implements FileSystemTree.Builder {
		Builder(FileSystemTreeImpl existing) {
			// Copying here keeps edits made through this builder away from the tree that modify()
			// was called on.
			tree = existing.duplicate();
		}
		Builder(FileSystemTreesProvider trees, long created) {
			this(new FileSystemTreeImpl(trees, created));
		}
		@Override
		public FileSystemTree build() {
			// Copied again so that later calls on this builder cannot alter a tree already
			// returned.
			return new FileSystemTreeImpl(tree);
		}
		@Override
		public FileSystemTreeImpl.Builder clear() {
			tree.clear();
			return this;
		}
		@Override
		public FileSystemTreeImpl.Builder create(String path,
				CharSequence content) throws IOException {
			// The content becomes a file node through the provider's file builder, then follows
			// the node-based create.
			final FileSystemNode node = tree.trees.fileBuilder()
				.content(content)
				.build();
			return create(path, node);
		}
		@Override
		public FileSystemTreeImpl.Builder create(String path,
				FileSystemNode node) throws IOException {
			final FileHierarchyPath p = FileHierarchyPath.path(path);
			FileSystemTreeImpl current = tree;
			// Every component except the last must already be a directory; for "a/b/c" with "b"
			// missing under "a", this throws NoSuchFileException("a/b").
			for (int i = 0; i < p.getNameCount() - 1; i++) {
				final String name = p.getName(i).toString();
				final FileSystemNode child = current.get(name);
				if (child instanceof FileSystemTreeImpl) {
					current = (FileSystemTreeImpl) child;
				} else if (child == null) {
					throw new NoSuchFileException(p.subpath(0, i + 1).toString());
				} else {
					throw new NotDirectoryException(p.subpath(0, i + 1).toString());
				}
			}
			try {
				current.create(p.getFileName().toString(), node);
			} catch (FileAlreadyExistsException e) {
				// in the end the parent is correct, so we need the complete path
				throw new FileAlreadyExistsException(p.toString());
			}
			return this;
		}
		@Override
		public FileSystemTreeImpl.Builder create(String path,
				InputStream content) throws IOException {
			final FileSystemNode node = tree.trees.fileBuilder()
				.content(content)
				.build();
			return create(path, node);
		}
		@Override
		public FileSystemTreeImpl.Builder delete(String path)
				throws IOException {
			final FileHierarchyPath p = FileHierarchyPath.path(path);
			// An empty path is the root, and deleting the root empties the whole tree instead of
			// removing one entry.
			if (p.isEmpty()) {
				return clear();
			}

			// find parent
			FileSystemTreeImpl current = tree;
			for (int i = 0; i < p.getNameCount() - 1; i++) {
				final String name = p.getName(i).toString();
				final FileSystemNode child = current.get(name);
				if (child instanceof FileSystemTreeImpl) {
					current = (FileSystemTreeImpl) child;
				} else if (child == null) {
					// A missing intermediate directory means the target cannot exist, so the
					// delete quietly does nothing rather than failing.
					return this;
				} else {
					throw new NotDirectoryException(p.subpath(0, i + 1).toString());
				}
			}
			
			// Removing a final name that is not present is also a no-op.
			current.remove(p.getFileName().toString());
			return this;
		}
		@Override
		public FileSystemTreeImpl.Builder mkdirs(String path)
				throws IOException {
			final FileHierarchyPath p = FileHierarchyPath.path(path);
			// root we are done
			if (p.isEmpty()) {
				return this;
			}

			// create the path components as empty directories if needed
			FileSystemTreeImpl current = tree;
			// Unlike create, this loop covers every component including the last, so "a/b" on an
			// empty tree creates "a" and then "b", while existing directories are reused.
			for (int i = 0; i < p.getNameCount(); i++) {
				final String name = p.getName(i).toString();
				final FileSystemNode child = current.get(name);
				if (child instanceof FileSystemTreeImpl) {
					current = (FileSystemTreeImpl) child;
				} else if (child != null) {
					// some other type in the way
					throw new NotDirectoryException(p.subpath(0, i + 1).toString());
				} else {
					// no child yet => create a directory
					final FileSystemTreeImpl dir = emptyDirectory();
					current.create(name, dir);
					current = dir;
				}
			}
			return this;
		}
		@Override
		public String toString() {
			return tree.toString();
		}
		@Override
		public FileSystemTreeImpl.Builder update(String path,
				CharSequence content) throws IOException {
			final FileSystemNode node = tree.trees.fileBuilder()
				.content(content)
				.build();
			return update(path, node);
		}
		@Override
		public FileSystemTreeImpl.Builder update(String path,
				FileSystemNode node) throws IOException {
			final FileHierarchyPath p = FileHierarchyPath.path(path);
			FileSystemTreeImpl current = tree;
			for (int i = 0; i < p.getNameCount() - 1; i++) {
				final String name = p.getName(i).toString();
				final FileSystemNode child = current.get(name);
				if (child instanceof FileSystemTreeImpl) {
					current = (FileSystemTreeImpl) child;
				} else if (child == null) {
					throw new NoSuchFileException(p.subpath(0, i + 1).toString());
				} else {
					throw new NotDirectoryException(p.subpath(0, i + 1).toString());
				}
			}
			try {
				// Replaces only an existing entry and never adds one; the new node may be of a
				// different type than the old.
				current.update(p.getFileName().toString(), node);
			} catch (NoSuchFileException e) {
				// in the end the parent is correct, so we need the complete path
				throw new NoSuchFileException(p.toString());
			}
			return this;
		}
		@Override
		public FileSystemTreeImpl.Builder update(String path,
				InputStream content) throws IOException {
			final FileSystemNode node = tree.trees.fileBuilder()
				.content(content)
				.build();
			return update(path, node);
		}
		private FileSystemTreeImpl emptyDirectory() {
			// The new directory's creation time is read from the provider's clock at the moment it
			// is made.
			return new FileSystemTreeImpl(tree.trees, tree.trees.clock.now());
		}
		/**
		 * The working copy, reachable only through this builder until build() copies it out.
		 */
		private final FileSystemTreeImpl tree;
	}

	/** Attributes of a directory in the file system tree. */
	private final class DirectoryAttributes implements BasicFileAttributes {
		@Override
		public FileTime creationTime() {
			return FileTime.fromMillis(created);
		}
		@Override
		public Object fileKey() {
			return null;
		}
		@Override
		public boolean isDirectory() {
			return true;
		}
		@Override
		public boolean isOther() {
			return false;
		}
		@Override
		public boolean isRegularFile() {
			return false;
		}
		@Override
		public boolean isSymbolicLink() {
			return false;
		}
		@Override
		public FileTime lastAccessTime() {
			// Access and modification times reuse the creation time, since a directory node keeps
			// only that one timestamp.
			return creationTime();
		}
		@Override
		public FileTime lastModifiedTime() {
			return creationTime();
		}
		@Override
		public long size() {
			return 0L;
		}
	}

	/**
	 * Keeps the provider and creation time but deep-copies the children, so nested directories are
	 * new objects.
	 */
	FileSystemTreeImpl(FileSystemTreeImpl tree) {
		this(tree.trees, tree.created);
		deepCopy(children, tree.children);
	}

	FileSystemTreeImpl(FileSystemTreesProvider trees, long created) {
		this.trees = trees;
		this.created = created;
		// A TreeMap orders names by natural String order, which fixes the order used by toString()
		// and accept().
		this.children = new TreeMap<>();
	}

	@Override
	public void close() throws IOException {
	}
	
	public FileSystemTreeImpl duplicate() {
		return new FileSystemTreeImpl(this);
	}
	
	@Override
	public FileSystemTreeImpl.Builder modify() {
		return new FileSystemTreeImpl.Builder(this);
	}
	
	@Override
	public SeekableByteChannel newByteChannel(FileSystemPath path)
			throws IOException {
		// Path-based access is refused on this node; content is reached by walking nodes with
		// accept().
		throw new IllegalStateException(
			"Use accept() and FileSysteNodevisitor instead"
		);
	}
	
	@Override
	public DirectoryStream<Path> newDirectoryStream(FileSystemPath path, DirectoryStream.Filter<? super Path> filter)
			throws IOException {
		throw new IllegalStateException(
			"Use accept() and FileSysteNodevisitor instead"
		);
	}

	@Override
	public BasicFileAttributes readAttributes() {
		// A new attributes object on each call, reading this directory's creation time.
		return new DirectoryAttributes();
	}

	@Override
	public BasicFileAttributes readAttributes(FileSystemPath path)
			throws IOException {
		throw new IllegalStateException(
			"Use accept() and FileSysteNodevisitor instead"
		);
	}

	@Override
	public String toString() {
		// create a tree view or a list. Use a simple list for now.
		final StringBuilder b = new StringBuilder();
		// The first line is this directory's creation time; each child then gets a type flag,
		// size, creation time and name, for example a 2048-byte file gives "- ", then "  2.0 KB"
		// padded to 8, then its time and name.
		b.append(Timestamps.toPaddedString(created));
		b.append('\n');
		for (Map.Entry<String, FileSystemNode> child : children.entrySet()) {
			final String name = child.getKey();
			final FileSystemNode node = child.getValue();
			try {
				final BasicFileAttributes attrs = node.readAttributes();
				if (attrs.isDirectory()) {
					b.append("d ");
				} else {
					b.append("- ");
				}
				final String size = friendlyByteCount(attrs.size());
				b.append(padded(size, 8));
				b.append(' ');
				b.append(Timestamps.toPaddedString(attrs.creationTime().toMillis()));
				b.append(' ');
			} catch (IOException e) {
				// mark entries whose attributes cannot be read
				b.append("! ");
			}
			b.append(name);
			b.append('\n');
		}
		return b.toString();
	}

	@Override
	public FileSystemNode.Type type() {
		return FileSystemNode.Type.DIRECTORY;
	}

	boolean accept(FileSystemPath path, FileSystemNodeVisitor visitor) {
		// visitTree decides whether children are visited; each child's path is this path plus its
		// name, and the first false from visitNode stops the loop and returns false.
		if (visitor.visitTree(path, this)) {
			for (Map.Entry<String, FileSystemNode> child : children.entrySet()) {
				final String name = child.getKey();
				final FileSystemNode node = child.getValue();
				final FileSystemPath childPath = path.modify().push(name)
						.build();
				if (!visitor.visitNode(childPath, node)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live key view, so it reflects later changes to this directory.
	 */
	Iterable<String> children() {
		return children.keySet();
	}

	FileSystemTreeImpl clear() {
		children.clear();
		return this;
	}
	/**
	 * Fails on a taken name, with only the bare name in the exception; Builder.create rethrows it
	 * with the full path.
	 */
	FileSystemTreeImpl create(String name, FileSystemNode node) throws FileAlreadyExistsException {
		final FileSystemNode existing = children.get(name);
		if (existing == null) {
			children.put(name, node);
		} else {
			throw new FileAlreadyExistsException(name);
		}
		children.put(name, node);
		return this;
	}

	FileSystemNode get(String name) {
		return children.get(name);
	}

	/**
	 * An absent name is ignored.
	 */
	FileSystemTreeImpl remove(String name) {
		children.remove(name);
		return this;
	}

	/**
	 * Fails with the bare name when the entry is absent; Builder.update adds the full path.
	 */
	FileSystemTreeImpl update(String name, FileSystemNode node) throws NoSuchFileException {
		final FileSystemNode existing = children.get(name); 
		if (existing == null) {
			throw new NoSuchFileException(name);
		}
		children.put(name, node);
		children.put(name, node);
		return this;
	}
	
	private static void deepCopy(
		Map<String, FileSystemNode> dst,
		Map<String, FileSystemNode> src
	) {
		for (Map.Entry<String, FileSystemNode> entry : src.entrySet()) {
			final String name = entry.getKey();
			// Directories are copied recursively; other nodes are shared as the same instance.
			final FileSystemNode node = duplicate(entry.getValue());
			dst.put(name, node);
		}
	}

	private static FileSystemNode duplicate(FileSystemNode existing) {
		if (existing instanceof FileSystemTreeImpl) {
			return ((FileSystemTreeImpl) existing).duplicate();
		} else {
			// all others are effectively immutable
			return existing;
		}
	}

	/**
	 * Formats a byte count with a binary unit suffix.
	 */
	private static final String friendlyByteCount(long amount) {
		// Counts below 1024 stay exact, so 1023 gives "1023 B".
		if (amount < KB_UNIT) {
			return amount + " B";
		}
		// The exponent is the floor of the base-1024 logarithm: 5,000,000 gives 2, suffix 'M', and
		// 5,000,000 / 1,048,576 formats as "4.8 MB".
		int exponent = (int) (Math.log(amount) / Math.log(KB_UNIT));
		final String suffix = "" + "KMGTPE".charAt(exponent-1);
		return String.format("%.1f %sB", amount / Math.pow(KB_UNIT, exponent), suffix);
	}
	
	private static final String padded(String text, int width) {
		// pad with spaces to fit
		final int padding = width - text.length();
		// Text at or beyond the width is returned whole, not truncated.
		if (padding <= 0) {
			return text;
		}
		final StringBuilder b = new StringBuilder(width);
		for (int i = 0; i < padding; i++) {
			b.append(' ');
		}
		b.append(text);
		return b.toString();
	}

	private static final int KB_UNIT = 1024;
	
	/**
	 * Child name to node, one entry per name.
	 */
	private final Map<String, FileSystemNode> children;
	/**
	 * Creation time, read as epoch milliseconds by creationTime() and printed first by toString().
	 */
	private final long created;
	private final FileSystemTreesProvider trees;
}
