package oracle.dbtools.common.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A copy of a zip archive with some entries replaced or added, read as a stream. Everything is
 * read when the copy is made, so the caller may close the given streams straight after.
 * Replaced entries keep their place in the archive; new entries are added at its end.
 */
public class MutatedZip extends FilterInputStream
{
    /**
     * @param zip
     *            the archive to copy
     * @param name
     *            the entry to replace or add, e.g. {@code WEB-INF/web.xml}
     * @param content
     *            the new content of the entry
     */
    public MutatedZip(final InputStream zip, final String name, final InputStream content) throws IOException
    {
        this(zip, Collections.singletonMap(name, content));
    }

    /**
     * @param zip
     *            the archive to copy
     * @param entries
     *            the new content of each entry to replace or add, by entry name
     */
    public MutatedZip(final InputStream zip, final Map<String, InputStream> entries) throws IOException
    {
        super(new ByteArrayInputStream(mutate(zip, entries)));
    }

    private static byte[] mutate(final InputStream zip, final Map<String, InputStream> entries) throws IOException
    {
        // All the new contents are read before the archive is copied. The LinkedHashMap keeps the
        // caller's order for the entries appended at the end.
        final Map<String, byte[]> replacements = new LinkedHashMap<>();
        for (final Map.Entry<String, InputStream> entry : entries.entrySet())
        {
            replacements.put(entry.getKey(), readAll(entry.getValue()));
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory. It must happen before
        // toByteArray(), or the archive cannot be read.
        try (ZipOutputStream out = new ZipOutputStream(bytes))
        {
            // The ZipInputStream is not closed, since that would also close the caller's stream.
            final ZipInputStream in = new ZipInputStream(zip);
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                final String name = entry.getName();
                // A fresh entry carries only the name, time and comment, so the output computes
                // the sizes and checksum from the content actually written.
                final ZipEntry copy = new ZipEntry(name);
                // -1 means the source entry has no time.
                if (entry.getTime() != -1)
                {
                    copy.setTime(entry.getTime());
                }
                if (entry.getComment() != null)
                {
                    copy.setComment(entry.getComment());
                }
                out.putNextEntry(copy);
                if (replacements.containsKey(name))
                {
                    // The name is removed, so only names not found in the archive are left to
                    // append. If a name occurs twice, only its first occurrence is replaced.
                    out.write(replacements.remove(name));
                }
                else
                {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
            for (final Map.Entry<String, byte[]> added : replacements.entrySet())
            {
                out.putNextEntry(new ZipEntry(added.getKey()));
                out.write(added.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(final InputStream content) throws IOException
    {
        // Null content gives an empty entry.
        return content == null ? new byte[0] : content.readAllBytes();
    }
}
