package oracle.dbtools.common.headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The version of an HTTP entity, as told by its {@code ETag} (or, lacking one, its
 * {@code Last-Modified}) header. A folder holding files made from an entity records the entity's
 * version in a marker file, so the files are made again only when the entity changes.
 * {@link #NO_VERSION} stands for an entity whose version is unknown: it matches nothing, so such
 * content is always made again.
 */
public final class HttpEntityVersion
{
    private HttpEntityVersion(final String value)
    {
        this.value = value;
    }

    /**
     * The version with the text of an {@code ETag} or {@code Last-Modified} header; null or empty
     * text gives {@link #NO_VERSION}.
     */
    public static HttpEntityVersion of(final String value)
    {
        // Surrounding whitespace is dropped, so " abc " and "abc" are the same version. Text of
        // only spaces counts as unknown.
        return (value == null || value.trim().isEmpty()) ? NO_VERSION : new HttpEntityVersion(value.trim());
    }

    /**
     * The version recorded in the folder, or {@link #NO_VERSION} when none is.
     */
    public static HttpEntityVersion read(final Path folder) throws IOException
    {
        final Path marker = folder.resolve(MARKER);
        if (!Files.isRegularFile(marker))
        {
            return NO_VERSION;
        }
        // A hand-edited marker with a trailing newline still reads as the same version. An empty
        // marker reads as NO_VERSION.
        return of(new String(Files.readAllBytes(marker), StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Two NO_VERSION values are equal here because both values are null, even though matches()
        // says they differ.
        return obj instanceof HttpEntityVersion && Objects.equals(value, ((HttpEntityVersion) obj).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    /**
     * Whether both are the same known version; an unknown version matches nothing.
     */
    public boolean matches(final HttpEntityVersion other)
    {
        // The null check makes NO_VERSION match nothing, not even itself, so content with an
        // unknown version is always made again.
        return value != null && other != null && value.equals(other.value);
    }

    @Override
    public String toString()
    {
        return value == null ? "(no version)" : value;
    }

    /**
     * Records this version in the folder (which must exist); an unknown version removes any record.
     */
    public void write(final Path folder) throws IOException
    {
        final Path marker = folder.resolve(MARKER);
        if (value == null)
        {
            // With the record gone, a later read gives NO_VERSION, so the next comparison forces
            // the files to be made again.
            Files.deleteIfExists(marker);
        }
        else
        {
            Files.write(marker, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final String value;

    /**
     * The version of an entity whose version is unknown.
     */
    public static final HttpEntityVersion NO_VERSION = new HttpEntityVersion(null);

    private static final String MARKER = ".entity-version";
}
