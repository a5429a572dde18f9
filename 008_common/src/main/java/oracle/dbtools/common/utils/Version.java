package oracle.dbtools.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dotted version number such as {@code 19.2.0}, compared part by part as numbers, a missing part
 * counting as zero (so {@code 12} equals {@code 12.0}).
 */
public final class Version implements Comparable<Version>
{
    /**
     * @param text the dotted version text; parts that are not numbers stop the parse
     * @throws IllegalArgumentException if the text does not start with a number
     */
    public Version(String text)
    {
        List<Integer> parts = new ArrayList<>();
        if (text != null)
        {
            // Example: "19.2.0" gives 19, 2, 0; "12.1.0-beta" gives 12, 1, 0; "12c" gives 12,
            // since trailing non-digits end the parse after their digits.
            for (String part : text.trim().split("\\."))
            {
                int end = 0;
                while (end < part.length() && Character.isDigit(part.charAt(end)))
                {
                    end++;
                }
                if (end == 0)
                {
                    // An empty or non-numeric part ends the parse, so "1..2" gives only 1; split
                    // also drops trailing empty parts.
                    break;
                }
                // Too many digits for an int throw NumberFormatException, which is an
                // IllegalArgumentException.
                parts.add(Integer.valueOf(part.substring(0, end)));
                if (end < part.length())
                {
                    break;
                }
            }
        }
        if (parts.isEmpty())
        {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        this.parts = new int[parts.size()];
        for (int i = 0; i < this.parts.length; i++)
        {
            this.parts[i] = parts.get(i);
        }
    }

    /**
     * @param parts the version parts, most significant first
     */
    public Version(int[] parts)
    {
        if (parts == null || parts.length == 0)
        {
            throw new IllegalArgumentException("No version parts");
        }
        // Cloned, so later changes to the caller's array do not change this version.
        this.parts = parts.clone();
    }

    @Override
    public int compareTo(Version other)
    {
        // Shorter versions are padded with zeros, so 12.1 is greater than 12.0.9.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++)
        {
            int cmp = Integer.compare(part(i), other.part(i));
            if (cmp != 0)
            {
                return cmp;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        int significant = parts.length;
        // Trailing zeros are left out so that equal versions such as 12 and 12.0.0 hash alike; at
        // least one part is always kept.
        while (significant > 1 && parts[significant - 1] == 0)
        {
            significant--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, significant));
    }

    @Override
    public String toString()
    {
        // Shows the parts as given: "12.0" stays "12.0" although it equals "12".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                text.append('.');
            }
            text.append(parts[i]);
        }
        return text.toString();
    }

    private int part(int index)
    {
        return index < parts.length ? parts[index] : 0;
    }

    private final int[] parts;
}
