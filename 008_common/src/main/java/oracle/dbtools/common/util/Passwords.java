package oracle.dbtools.common.util;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of passwords in settings files. A setting value {@code "@" + goingOut(secret)}
 * holds the secret so it is not readable at a glance: the text is the Base64 form of its UTF-8
 * bytes. This only keeps passwords from being read over a shoulder; it is not encryption, and the
 * files must still be protected by their permissions.
 */
public final class Passwords
{
    private Passwords()
    {
    }

    /**
     * The clear text of a stored password (without its {@code "@"} marker). Text that is not
     * valid Base64 is returned unchanged.
     */
    public static String comingIn(final String stored)
    {
        if (stored == null)
        {
            return null;
        }
        try
        {
            return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
        }
        catch (final IllegalArgumentException e)
        {
            return stored;
        }
    }

    /**
     * The stored form of a clear text password (to be written after an {@code "@"} marker).
     */
    public static String goingOut(final char[] clearText)
    {
        if (clearText == null)
        {
            return null;
        }
        final java.nio.ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(clearText));
        final byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        return Base64.getEncoder().encodeToString(array);
    }

    /**
     * The stored form of a clear text password (to be written after an {@code "@"} marker).
     */
    public static String goingOut(final String clearText)
    {
        return clearText == null ? null : goingOut(clearText.toCharArray());
    }
}
