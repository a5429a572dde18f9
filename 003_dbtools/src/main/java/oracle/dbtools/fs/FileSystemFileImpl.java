/*
 * In-memory regular file for a file system tree, holding its bytes and a creation time in
 * milliseconds. Its attributes are derived from those two values: the size is the byte length, and
 * the creation, access and modification times all equal the creation time. The nested Builder
 * gathers content from byte arrays, character sequences, streams, readers or channels, turning
 * each into bytes through trees.streams, and build makes a new instance. modify seeds a builder
 * with this file's creation time and bytes, so a rebuilt file keeps its original creation time.
 */
package oracle.dbtools.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.fs.spi.FileSystemFile;
import oracle.dbtools.fs.spi.FileSystemNode;

class FileSystemFileImpl implements FileSystemFile {

	@Override
	public FileSystemFileImpl.Builder modify() {
		// Passing created through means edits made with the returned builder never change the
		// creation time.
		return new FileSystemFileImpl.Builder(trees, created).content(content);
	}

	@Override
	public SeekableByteChannel newByteChannel() {
		// The channel is built over the content array by trees.streams.
		return trees.streams.asByteChannel(content);
	}

	@Override
	public BasicFileAttributes readAttributes() {
		return new FileAttributes();
	}

	/**
	 * Non-static, so each attribute call reads the enclosing file's current created and content
	 * fields.
	 */
	private final class FileAttributes implements BasicFileAttributes {

		@Override
		public FileTime creationTime() {
			return FileTime.fromMillis(created);
		}

		@Override
		public Object fileKey() {
			// BasicFileAttributes permits null when no file key is available.
			return null;
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public boolean isOther() {
			return false;
		}

		@Override
		public boolean isRegularFile() {
			return true;
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public FileTime lastAccessTime() {
			return creationTime();
		}

		@Override
		public FileTime lastModifiedTime() {
			return creationTime();
		}

		@Override
		public long size() {
			return content.length;
		}

	}

	FileSystemFileImpl(FileSystemTreesProvider trees, long created, byte[] content) {
		this.trees = trees;
		this.created = created;
		this.content = content;
	}

	@Override
	public String toString() {
		return "FileSystemFileImpl [content length=" + content.length + ", created=" + Timestamps.toPaddedString(created) + "]";
	}

	/**
	 * Content stays null until one of the content methods is called; each overload converts its
	 * source to bytes and then goes through content(byte[]), so the last call wins.
	 */
	static class Builder implements FileSystemFile.Builder {

		@Override
		public FileSystemFile build() {
			return new FileSystemFileImpl(trees, created, content);
		}

		@Override
		public FileSystemFileImpl.Builder content(byte[] content) {
			this.content = content;
			return this;
		}

		@Override
		public FileSystemFileImpl.Builder content(CharSequence content) throws IOException {
			byte[] bytes = trees.streams.asByteArray(content);
			return content(bytes);
		}


		@Override
		public FileSystemFileImpl.Builder content(InputStream content) throws IOException {
			byte[] bytes = trees.streams.asByteArray(content);
			return content(bytes);
		}

		@Override
		public FileSystemFileImpl.Builder content(Readable content) throws IOException {
			byte[] bytes = trees.streams.asByteArray(content);
			return content(bytes);
		}

		@Override
		public FileSystemFileImpl.Builder content(ReadableByteChannel content) throws IOException {
			byte[] bytes = trees.streams.asByteArray(content);
			return content(bytes);
		}

		/**
		 * The creation time is fixed at construction; only the content can change before build.
		 */
		public Builder(FileSystemTreesProvider trees, long created) {
			this.trees = trees;
			this.created = created;
		}

		private byte[] content;
		private final long created;
		private final FileSystemTreesProvider trees;

	}

	@Override
	public FileSystemNode.Type type() {
		return FileSystemNode.Type.FILE;
	}

	private final byte[] content;
	private final long created;
	private final FileSystemTreesProvider trees;

}
