package oracle.dbtools.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;

/**
 * {@link URI} support.
 * <p/>
 * Manage {@link URI} support specifically around URIs that are used as
 * paths.
 * <p/>
 * The methods in this object generally support {@link URI}s that are resolvable
 * via {@link URL} instances or via local access.
 * <p/>
 * Windows style paths that start with a drive letter, such as <i>D:\data</i>,
 * are converted into <i>file</i> URIs.
 */
public abstract class URIs {
	/**
	 * The invalid {@link URI} exception.
	 * <p/>
	 * Any attempt to support the generation of invalid {@link URI}s will result
	 * in this error.
	 */
	public static class IllegalURIException extends TranslatableExceptionBase {
		/**
		 * Create an illegal URI exception.
		 * 
		 * @param reason
		 *            the reason the {@code URI} was illegal
		 * @param uri
		 *            the illegal URI
		 */
		private IllegalURIException(final String reason, final String uri) {
			this(reason, uri, -1, null);
		}

		/**
		 * Create an illegal URI exception.
		 * 
		 * @param reason
		 *            the reason the {@code URI} was illegal
		 * @param uri
		 *            the illegal URI
		 * @param position
		 *            the position within the input where the error was
		 *            encountered
		 * @param cause
		 *            the optional cause of the error
		 */
		private IllegalURIException(final String reason, final String uri, final int position,
				final Throwable cause) {
			super(message(reason, position), cause);
			this.uri = uri;
		}

		/**
		 * Create an illegal URI exception.
		 * 
		 * @param e
		 *            the URI syntax exception ultimately generating this
		 *            condition
		 */
		private IllegalURIException(final URISyntaxException e) {
			// The index from URISyntaxException is -1 when unknown; message then leaves out the
			// position.
			this(e.getReason(), e.getInput(), e.getIndex(), e);
		}

		/**
		 * Get the illegal URI.
		 * 
		 * @return the illegal URI reference
		 */
		public String uri() {
			return uri;
		}

		private static TranslatableMessage message(final String reason, final int position) {
			if (position < 0)
				return new TranslatableMessage(CommonMessages.class, "URIs.0",
						"The URI is not well-formed, reason: {0}", reason);
			else
				return new TranslatableMessage(CommonMessages.class, "URIs.1",
						"The URI is not well-formed, reason: {0} at position: {1}", reason, position);
		}

		private final String uri;

		private static final long serialVersionUID = -2655880863766154319L;
	}

	/**
	 * Possible status of a find.
	 */
	public enum Status {
		/**
		 * An element at the path specified in the {@link URI} or {@link File}
		 * does not exist.
		 */
		DOES_NOT_EXIST,

		/**
		 * An element at the path specified in the {@link URI} or {@link File}
		 * does exist and is a <em>file</em>.
		 */
		FILE,

		/**
		 * An element at the path specified in the {@link URI} or {@link File}
		 * does exist, is a <em>folder</em>.
		 */
		FOLDER;
	}

	/**
	 * {@code URI} support.
	 */
	private URIs() {
	}

	/**
	 * Create a new legal {@code URI}.
	 * <p/>
	 * This method will accept unwise characters in the text (which technically
	 * is invalid) and escape them. Backslashes in the path are converted to
	 * forward slashes, duplicate forward slashes are collapsed and references
	 * to "drive letter" paths are converted to <i>file</i> URIs.
	 * 
	 * @param text
	 *            the input string
	 * @return the {@code URI} equivalent of <i>text</i>, or null if
	 *         <i>text</i> is null
	 */
	public static URI create(final String text) throws IllegalURIException {
		// Null passes through as null rather than failing, and resolve and pathInfo depend on
		// that.
		if (text == null)
			return null;
		try {
			final String escaped = normalize(text);
			final URI uri = new URI(escaped);
			return uri;
		} catch (URISyntaxException e) {
			// illegalUri always throws, so this throw is never reached; it only lets the compiler
			// see that the method ends here.
			throw illegalUri(e);
		}
	}

	/**
	 * Detect that an element exists as a file, folder or jar entry specified
	 * by the {@link URI}.
	 * <p/>
	 * If the {@link URI} represents a file path, then the file system is
	 * consulted. If the {@link URI} represents a <em>jar</em> file with an
	 * embedded path portion, then the <em>jar</em> file will be opened and the
	 * existence of the target resource used to answer the question.
	 * 
	 * @param uri
	 *            the bare {@link URI} use to determine an element's existence
	 * @return true if the <em>file</em> or <em>folder</em> exists, false
	 *         otherwise
	 */
	public static boolean exists(final URI uri) {
		return status(uri) != Status.DOES_NOT_EXIST;
	}

	/**
	 * Create and throw an illegal {@code URI} exception.
	 * 
	 * @param e
	 *            the original {@code URISyntaxException} available
	 * @return never returns, the exception is always thrown
	 */
	public static IllegalURIException illegalUri(final URISyntaxException e) {
		// Throws instead of returning so callers can write "throw illegalUri(e)" and still satisfy
		// the compiler.
		throw new IllegalURIException(e);
	}

	/**
	 * Open the input stream specified by the {@code URI}.
	 * <p/>
	 * <i>file</i> URIs are opened through {@link Files}, all other URIs are
	 * opened as {@link URL}s.
	 * 
	 * @param uri
	 *            the uri to open
	 * @return the input stream coming from the uri
	 * @throws IOException
	 *             whenever the resource cannot be connected
	 */
	public static InputStream inputStream(final URI uri) throws IOException {
		// The scheme match is case-sensitive here, unlike in status, so "FILE:" URIs are opened
		// through URL.
		if (FILE_SCHEME.equals(uri.getScheme()))
			return Files.inputStream(Files.file(uri));
		else {
			final URL url = uri.toURL();
			return url.openStream();
		}
	}

	/**
	 * Get the folder status for the <i>uri</i>.
	 * <p/>
	 * Get the &ldquo;folder&rdquo; status for the <i>uri</i>. A folder is a
	 * resource that ends with '/' in the URI.
	 * 
	 * @param uri
	 *            the resource to query
	 * @return true if <i>uri</i> is a folder only based on the URI attributes
	 */
	public static boolean isFolder(final URI uri) {
		// An opaque URI has no path, so the scheme-specific part is checked for a trailing slash
		// instead.
		if (uri != null)
			if (uri.isOpaque())
				return uri.getSchemeSpecificPart().endsWith(PATH_SEPARATOR);
			else
				return uri.getPath().endsWith(PATH_SEPARATOR);
		else
			return false;
	}

	/**
	 * Get the path portion of a URI.
	 * 
	 * @param uri
	 *            uri to parse
	 * @return the path portion
	 */
	public static String path(final URI uri) {
		// For jar URIs the result is the path inside the archive, not the archive location.
		if (isJarUri(uri)) {
			final Pair<URI, URI> parsed = parseJarUri(uri);
			return parsed.second().getPath();
		} else
			return uri.getPath();
	}

	/**
	 * Get the path info from the URI.
	 * 
	 * @param contextPath
	 *            the context path start with
	 * @param uri
	 *            the URI to mine
	 * @return the remainder after the context path
	 */
	public static String pathInfo(final String contextPath, final String uri) {
		return pathInfo(contextPath, create(uri));
	}

	/**
	 * Get the path info from the URI.
	 * 
	 * @param contextPath
	 *            the context path start with
	 * @param uri
	 *            the URI to mine
	 * @return the remainder after the context path
	 */
	public static String pathInfo(final String contextPath, final URI uri) {
		if (uri == null || uri.isOpaque())
			return null;
		// The raw path is compared so that contextPath must be given in encoded form; only the
		// remainder is decoded. A URI with no path throws NullPointerException here.
		String path = uri.getRawPath();
		if (path.startsWith(contextPath)) {
			path = path.substring(contextPath.length());
			return URLEncoding.decode(path);
		}
		return null;
	}

	/**
	 * Find the relative path of path to base.
	 * 
	 * @param base
	 *            the base path
	 * @param path
	 *            the path to be relativized
	 * @return the relative path or null if the path is not within the base path
	 */
	public static String relativeTo(final String base, final String path) {
		return relativeTo(create(base), create(path));
	}

	/**
	 * Find the relative path of path to base.
	 * 
	 * @param base
	 *            the base path
	 * @param path
	 *            the path to be relativized
	 * @return the relative path or null if the path is not within the base path
	 */
	public static String relativeTo(final URI base, final URI path) {
		final URI resolved = resolve(base, path);
		if (within(base, resolved)) {
			final URI relativePath = base.relativize(resolved);
			return relativePath.toASCIIString();
		} else
			return null;
	}

	/**
	 * Resolves the text input into a URI and resolves it against the given
	 * <i>base</i> {@link URI} reference.
	 * <p/>
	 * If the input text has unwise characters, they will be encoded. Windows
	 * style drive letter paths will be converted to <i>file</i> URIs.
	 * 
	 * @param base
	 *            the base URI
	 * @param path
	 *            the string to treat as a URI and resolve against the given
	 *            <em>base</em>
	 * @return the "resolved" {@code URI} reference
	 */
	public static URI resolve(final URI base, final String path) {
		// The path is run through normalize here and again inside create; normalizing twice must
		// leave the text unchanged for this to work.
		final URI pathUri = create(normalize(path));
		return resolve(base, pathUri);
	}

	/**
	 * Resolves a {@code URI} reference against a given <i>base</i>.
	 * <p/>
	 * A <i>base</i> without a path is treated as the root path. If
	 * <i>path</i> is null or empty the normalized base is returned. <i>jar</i>
	 * URIs are resolved against the path within the archive, all others via
	 * {@link URI#resolve(URI)}.
	 * 
	 * @param base
	 *            the base URI to resolve the path URI reference against
	 * @param path
	 *            the URI reference to resolve with
	 * @return the "resolved" {@code URI} reference
	 */
	public static URI resolve(final URI base, final URI path) {
		final URI normalizedBase = normalizeBase(base);
		// A null or empty path gives the normalized base, not the original base.
		if (NullOrEmpty.nullOrEmpty(path))
			return normalizedBase;
		if (isJarUri(normalizedBase))
			return resolveJarUri(normalizedBase, path);
		else
			return normalizedBase.resolve(path);
	}

	/**
	 * Assess the state of a {@link URI}: whether it refers to an existing file,
	 * an existing folder, or nothing.
	 * <p/>
	 * <i>file</i> URIs are checked in the file system, <i>jar</i> URIs within
	 * the archive. Any other {@link URI} is opened as a connection; a
	 * <em>slash-terminated</em> one that can be opened is treated as a
	 * <em>folder</em>.
	 * 
	 * @param uri
	 *            the uniform resource identifier to examine
	 * @return the assessment of the state of the <i>uri</i>
	 */
	public static Status status(final URI uri) {
		Status status = Status.DOES_NOT_EXIST;
		InputStream in = null;
		try {
			// The scheme is lower-cased so "FILE:" matches too. A URI without a scheme reaches
			// toURL, whose failure is not an IOException and so is not caught here.
			String scheme = uri.getScheme();
			if (scheme != null)
				scheme = scheme.toLowerCase();

			if (FILE_SCHEME.equals(scheme))
				return fileExists(uri);
			else if (isJarUri(uri))
				return jarExists(uri);
			else {
				final URLConnection conn = uri.toURL().openConnection();
				if (conn == null)
					return status;
				in = conn.getInputStream();
				if (in == null)
					return status;
				// Apart from file and jar URIs, an open stream only proves existence; the trailing
				// slash is the only folder marker.
				if (uri.toString().endsWith("/"))
					status = Status.FOLDER;
				else
					status = Status.FILE;
				return status;
			}
		} catch (IOException e) {
			return Status.DOES_NOT_EXIST;
		} finally {
			// Runs on every path, including the early returns, so the stream is closed even when a
			// status was already decided.
			Closeables.close(in);
		}
	}

	/**
	 * Create a {@link URI} that represents what an HTTP client called to get
	 * here.
	 * 
	 * @param request
	 *            the servlet request
	 * @return the URI
	 */
	public static URI uri(final HttpServletRequest request) {
		final StringBuilder b = new StringBuilder();
		b.append(request.getScheme());
		b.append("://");
		b.append(request.getServerName());
		final int port = serverPort(request);
		if (port != -1) {
			b.append(":");
			b.append(port);
		}
		// getRequestURI is already encoded, and the query is appended raw; create then escapes
		// only the unwise characters.
		b.append(request.getRequestURI());

		final String query = request.getQueryString();
		if (query != null) {
			b.append('?');
			b.append(query);
		}
		final URI fullUri = create(b.toString());
		return fullUri;
	}

	/**
	 * Test if the candidate is inside the URI.
	 * <p>
	 * A {@code URI} is considered <em>within</em> another {@code URI} using the
	 * following rules (in order of preference):
	 * 
	 * <ol>
	 * <li>If the two {@code URI}s represent jar URIs (or zip, or jarcl), then
	 * the jar file references must be equal and the test is made on the
	 * embedded path references</li>
	 * <li>If both URIs are paths without a scheme, then the decision is based
	 * on whether the candidate path starts with the <i>base</i> path</li>
	 * <li>In all other cases, both URIs must be absolute URIs (i.e.,
	 * {@link URI#isAbsolute()} returns true) and the relative path of the
	 * {@code candidate} relative to the <i>base</i> of the {@code URI}s cannot
	 * be absolute</li>
	 * </ol>
	 * 
	 * @param base
	 *            the base URI to test against
	 * @param candidate
	 *            the {@code URI} to determine if it is <em>within</em> the base
	 *            {@code URI}
	 * @return {@code true} if the candidate URI is considered within the base
	 *         {@code URI}
	 */
	public static boolean within(final URI base, final URI candidate) {
		// Rules are tried in order. A jar URI paired with a non-jar URI, or any relative URI
		// paired with an absolute one, falls through to false.
		if (isJarUri(base) && isJarUri(candidate))
			return withinJarUri(base, candidate);
		else if (isPathUri(base) && isPathUri(candidate))
			return withinPathUri(base, candidate);
		else if (base.isAbsolute() && candidate.isAbsolute())
			return !base.relativize(candidate).isAbsolute();
		else
			return false;
	}

	/**
	 * Escape unwise URI characters.
	 * 
	 * @param text
	 *            text to escape
	 * @return escaped text
	 */
	private static String escapeUnwiseCharacters(final String text) {
		return URI_ESCAPER.escape(text);
	}

	private static Status fileExists(final URI uri) {
		final File f = Files.file(uri);
		if (f.exists())
			if (f.isDirectory())
				return Status.FOLDER;
			else
				return Status.FILE;
		else
			return Status.DOES_NOT_EXIST;
	}

	private static boolean isJarUri(final URI uri) {
		String scheme = uri.getScheme();
		if (scheme != null)
			scheme = scheme.toLowerCase();
		return JAR_SCHEME.equals(scheme) || ZIP_SCHEME.equals(scheme) || JARCL_SCHEME.equals(scheme);
	}

	private static boolean isPathUri(final URI uri) {
		return uri.getScheme() == null && uri.getPath() != null;
	}

	private static Status jarExists(final URI jarUri) throws IOException {
		final Pair<URI, URI> parsed = parseJarUri(jarUri);
		final URI jarPath = parsed.first();
		final URI withinJarPath = parsed.second();
		// A path ending in '/' is checked only as a folder. Otherwise the folder form is tried
		// first, because archive directory entries are stored with a trailing slash and the bare
		// name would not match.
		if (withinJarPath.toString().endsWith("/"))
			return jarExists(jarPath, withinJarPath);
		else {
			// Try as a folder first, then as a file
			Status status = jarExists(jarPath, URIs.create(withinJarPath.toASCIIString() + "/"));
			if (Status.DOES_NOT_EXIST == status)
				status = jarExists(jarPath, withinJarPath);
			return status;
		}
	}

	private static Status jarExists(final URI jarPath, final URI withinJarPath) throws IOException {
		final URI uri = resolveJarUri(jarPath, withinJarPath);
		URLConnection conn = null;

		try {
			conn = uri.toURL().openConnection();
		} catch (FileNotFoundException e) {
			return Status.DOES_NOT_EXIST;
		}
		if (conn == null)
			return Status.DOES_NOT_EXIST;
		if (conn instanceof JarURLConnection) {
			final JarURLConnection jar = (JarURLConnection) conn;
			JarEntry entry = null;
			try {
				// getJarEntry opens the archive, so a missing entry or an unreadable file shows up
				// here as an IOException.
				entry = jar.getJarEntry();
			} catch (IOException e) {
				return Status.DOES_NOT_EXIST;
			}
			if (entry == null)
				return Status.DOES_NOT_EXIST;
			if (entry.isDirectory())
				return Status.FOLDER;
			else
				return Status.FILE;
		} else {
			// For connections that are not archive connections, existence means the stream can be
			// opened, and the folder status comes from the trailing slash alone.
			InputStream in = null;
			try {
				in = conn.getInputStream();
				if (in == null)
					return Status.DOES_NOT_EXIST;
				if (isFolder(uri))
					return Status.FOLDER;
				else
					return Status.FILE;
			} catch (IOException e) {
				return Status.DOES_NOT_EXIST;
			} finally {
				Closeables.close(in);
			}
		}
	}

	private static String normalize(String text) {
		text = normalizeBackslashes(text);
		text = escapeUnwiseCharacters(text);
		text = normalizePathSeparators(text);
		text = normalizeDriveLetters(text);
		return text;
	}

	/**
	 * Change the illegal backslashes into forward slashes.
	 * <p>
	 * A backslash should never appear in a path portion of a {@link URI}. Since
	 * Windows uses backslash for path separator, backslashes before any query
	 * or fragment marker are replaced; the query and fragment are left as is.
	 * 
	 * @param text
	 *            text to analyze
	 * @return the text analyzed and repaired for backslashes
	 */
	private static String normalizeBackslashes(final String text) {
		// A '?' takes precedence; '#' is looked for only when there is no '?'. Backslashes after
		// that marker are kept because they belong to the query or fragment.
		int end = text.indexOf('?');
		if (end == -1)
			end = text.indexOf('#');
		if (end == -1) {
			// Simple approach works when no query or fragment part
			final String normalized = text.replace('\\', '/');
			return normalized;
		} else {
			// Query/fragment part is at 'end'
			final StringBuilder b = new StringBuilder(text.length());
			b.append(text.substring(0, end).replace('\\', '/'));
			b.append(text.substring(end));
			return b.toString();
		}

	}

	/**
	 * Return the {@code URI} base reference modified as needed.
	 * <p>
	 * A non-opaque <i>base</i> without a path is resolved against the root
	 * path.
	 * 
	 * @param base
	 *            the (potential) external base reference
	 * @return the resolvable base reference
	 */
	private static URI normalizeBase(final URI base) {
		if (!base.isOpaque() && (base.getPath() == null || base.getPath().isEmpty()))
			return base.resolve(PATH_SEPARATOR);
		else
			return base;
	}

	private static String normalizeDriveLetters(String text) {
		// "C:/dir" becomes "file:/C:/dir"; the drive letter is upper-cased, so "c:/dir" gives the
		// same URI.
		if (text.length() >= 3 && text.charAt(1) == ':' && text.charAt(2) == '/') {
			// Snag the drive letter (if possible)
			final char driveLetter = Character.toUpperCase(text.charAt(0));
			if (driveLetter >= 'A' && driveLetter <= 'Z') {
				final StringBuilder b = new StringBuilder(text.length() + 1);
				b.append("file:/");
				b.append(driveLetter);
				b.append(text.substring(1));
				text = b.toString();
			}
		} else if (text.length() >= 4 && text.charAt(0) == '/' && text.charAt(2) == ':' && text.charAt(3) == '/') {
			// Snag the drive letter (if possible)
			final char driveLetter = Character.toUpperCase(text.charAt(1));
			if (driveLetter >= 'A' && driveLetter <= 'Z') {
				final StringBuilder b = new StringBuilder(text.length() + 1);
				b.append("file:/");
				b.append(driveLetter);
				b.append(text.substring(2));
				text = b.toString();
			}
		}
		return text;
	}

	/**
	 * Change duplicate forward slashes into single unless there is a colon
	 * immediately preceding the second forward slash, or a colon and a slash
	 * immediately preceding the third forward slash.
	 * <p/>
	 * Only the part before any query or fragment marker is changed; the rest
	 * of the text is kept as is.
	 * 
	 * @param text
	 *            value to analyze
	 * @return the text with duplicate forward slashes collapsed
	 */
	private static String normalizePathSeparators(final String text) {
		if (text.length() < 2)
			return text;
		int pathEnd = text.indexOf('?');
		if (pathEnd == -1)
			pathEnd = text.indexOf('#');
		if (pathEnd == -1)
			pathEnd = text.length();
		final StringBuilder b = new StringBuilder(text.length());
		// The first character is always copied, which makes it safe for the loop to look back one
		// and two places.
		b.append(text.charAt(0));
		for (int i = 1; i < pathEnd; i++) {
			final char ch = text.charAt(i);
			boolean duplicateSlash = ch == '/' && text.charAt(i - 1) == '/' && !(i - 2 >= 0 && text.charAt(i - 2) == ':')
					&& !(i - 3 >= 0 && text.charAt(i - 3) == ':' && text.charAt(i - 2) == '/');
			if (!duplicateSlash)
				b.append(ch);
		}
		if (pathEnd < text.length())
			b.append(text.substring(pathEnd));
		return b.toString();
	}

	/**
	 * Parse the <i>jar</i> {@code URI}.
	 * <p/>
	 * A <i>jar</i> {@code URI} has the form:
	 * 
	 * <pre>
	 * jar:{@code <url>}!/{entry}
	 * </pre>
	 * 
	 * This method will return a pair where the first part of the pair is the
	 * text before the '!' and the second part of the pair is the text after
	 * the '!', i.e. the path within the <i>jar</i>.
	 * <p/>
	 * If no '!' is found, or the '!' is the last character, the first part is
	 * the whole string (without a trailing '!') and the path is given as
	 * &quot;/&quot;.
	 * 
	 * @param jarUri
	 *            the &quot;jar&quot; {@code URI} to parse
	 * @return the pair representing the &lt;url&gt; portion of the <i>jar</i>
	 *         {@code URI} and the entry {@code URI}
	 */
	private static Pair<URI, URI> parseJarUri(final URI jarUri) {
		final String text = jarUri.toASCIIString();
		final int bang = text.indexOf("!");
		String prefix = null;
		String path = null;
		// With no '!' or a trailing '!', the whole URI is the archive and its root "/" is the
		// entry path.
		if (bang == -1 || bang == text.length() - 1) {
			path = PATH_SEPARATOR;
			if (bang == -1)
				prefix = text;
			else
				prefix = Text.stripSuffix(text, "!");
		} else {
			path = text.substring(bang + 1);
			prefix = text.substring(0, bang);
		}
		return Pair.pair(URIs.create(prefix), URIs.create(path));
	}

	/**
	 * Resolve a relative URI against a base jar URI.
	 * <p>
	 * A jar URI has the form <i>prefix</i>:<i>file.jar</i>!/<i>path</i> where
	 * <i>path</i> is the file's path relative to the jar file base directory.
	 * 
	 * @param jarUri
	 *            the base jar path
	 * @param path
	 *            the path to resolve
	 * @return the resolved path
	 */
	private static URI resolveJarUri(final URI jarUri, final URI path) {
		final Pair<URI, URI> jar = parseJarUri(jarUri);
		final URI prefix = jar.first();
		final URI basePath = jar.second();
		// The entry path is resolved as an ordinary path, then joined back with '!', so
		// "jar:file:/a.jar!/x/" with "y" gives "jar:file:/a.jar!/x/y".
		final URI pathResolved = resolve(basePath, path);
		final StringBuilder b = new StringBuilder();
		b.append(prefix);
		b.append("!");
		b.append(pathResolved.toString());
		return URIs.create(b.toString());
	}

	private static int serverPort(final HttpServletRequest req) {
		int serverPort = req.getServerPort();
		// Default ports (80 for http, 443 for https) return -1 and are left out of the URI so the
		// same request always gives one form.
		if ("http".equalsIgnoreCase(req.getScheme()) && 80 == serverPort || "https".equalsIgnoreCase(req.getScheme())
				&& 443 == serverPort)
			serverPort = -1;
		return serverPort;
	}

	/**
	 * Test the candidate jar URI is within (or the same as) the base jar URI.
	 * 
	 * @param uri
	 *            the base jar URI
	 * @param candidate
	 *            the path to test for being within the base URI
	 * @return true if candidate is within (or the same as) jar URI
	 */
	private static boolean withinJarUri(final URI uri, final URI candidate) {
		final Pair<URI, URI> j1 = parseJarUri(uri);
		final Pair<URI, URI> j2 = parseJarUri(candidate);

		// Archive parts must be equal as URIs; then the entry paths, both scheme-less, are
		// compared as paths.
		if (j1.first().equals(j2.first()))
			return within(j1.second(), j2.second());
		else
			return false;
	}

	private static boolean withinPathUri(final URI uri, final URI candidate) {
		String prefix = uri.getPath();
		// A trailing slash is added so that "/app" does not count as containing "/apple"; "/app/x"
		// does count.
		if (!prefix.endsWith("/"))
			prefix += "/";
		return candidate.getPath().startsWith(prefix);
	}

	/**
	 * Characters escaped by URI_ESCAPER, listed with their percent-encoded forms in the same
	 * order.
	 */
	private final static char[] _UNWISE = { '[', '\\', ']', '^', '`', '{', '|', '}', '~' };

	// Percent-encoded forms, in the same order as _UNWISE (above)
	private final static String[] _ESCAPED = { "%5B", "%5C", "%5D", "%5E", "%60", "%7B", "%7C", "%7D", "%7E" };

	private final static String FILE_SCHEME = "file";

	private final static String JAR_SCHEME = "jar";

	private final static String JARCL_SCHEME = "jarcl";

	private final static String PATH_SEPARATOR = "/";

	private final static String ZIP_SCHEME = "zip";

	private final static UnwiseURICharacters URI_ESCAPER = new UnwiseURICharacters();
}
