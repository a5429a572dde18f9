package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads {@code tnsnames.ora} files.
 */
public final class TNSHelper
{
    private TNSHelper()
    {
    }

    /**
     * The entries of a {@code tnsnames.ora} file, in file order. Comments ({@code #} to the end of
     * the line) are skipped; an entry naming several aliases ({@code a, b = (...)}) gives one entry
     * per alias.
     *
     * @param file the file
     * @return the entries
     * @throws IOException if the file cannot be read
     */
    public static List<TCPTNSEntry> parseTnsFile(final File file) throws IOException
    {
        // Comments are removed first. Otherwise an '=' or parenthesis inside a comment would be
        // taken as part of an entry or would upset the depth count.
        final String text = stripComments(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        final List<TCPTNSEntry> entries = new ArrayList<>();
        int i = 0;
        final int length = text.length();
        while (i < length)
        {
            // The aliases are everything from i to the next '='. Text left between one
            // descriptor's closing ')' and the next '=' becomes part of the next alias list.
            final int equals = text.indexOf('=', i);
            if (equals == -1)
            {
                break;
            }
            final String aliases = text.substring(i, equals).trim();
            int start = text.indexOf('(', equals);
            if (start == -1)
            {
                break;
            }
            // Counts parentheses to find the one that closes the descriptor. If the descriptor is
            // never closed, end runs to the text length.
            int depth = 0;
            int end = start;
            for (; end < length; end++)
            {
                final char c = text.charAt(end);
                if (c == '(')
                {
                    depth++;
                }
                else if (c == ')')
                {
                    depth--;
                    if (depth == 0)
                    {
                        break;
                    }
                }
            }
            // min() keeps the substring in range when the loop ran off the end of an unclosed
            // descriptor.
            final String descriptor = text.substring(start, Math.min(end + 1, length));
            // "a, b = (...)" gives two entries with the same descriptor. Empty pieces, as in
            // "a,,b", are skipped.
            for (final String alias : aliases.split(","))
            {
                if (!alias.trim().isEmpty())
                {
                    entries.add(new TCPTNSEntry(alias.trim(), descriptor));
                }
            }
            // Resumes after the closing ')'. After an unclosed descriptor this passes the length
            // and ends the loop.
            i = end + 1;
        }
        return entries;
    }

    private static String stripComments(final String text)
    {
        final StringBuilder b = new StringBuilder(text.length());
        for (final String line : text.split("\r?\n"))
        {
            final int hash = line.indexOf('#');
            // Everything from the first '#' on a line is dropped, even a '#' inside a value.
            b.append(hash == -1 ? line : line.substring(0, hash)).append('\n');
        }
        return b.toString();
    }
}
