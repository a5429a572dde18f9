package oracle.dbtools.common.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random identifiers, unguessable and safe to use in URLs, file names and headers.
 */
public final class Identifiers
{
    private Identifiers()
    {
    }

    /**
     * A new identifier: 128 random bits as 32 lower case hexadecimal digits.
     */
    public static String randomIdentifier()
    {
        final byte[] bytes = new byte[16];
        RNG.nextBytes(bytes);
        final StringBuilder b = new StringBuilder(32);
        for (final byte x : bytes)
        {
            // High nibble first. The 0xF mask drops the sign extension of negative bytes, so byte
            // -1 gives "ff".
            b.append(Character.forDigit((x >> 4) & 0xF, 16));
            b.append(Character.forDigit(x & 0xF, 16));
        }
        return b.toString();
    }

    /**
     * The shared secure random number generator.
     */
    public static Random rng()
    {
        return RNG;
    }

    /**
     * One generator for the class; rng() returns this same instance.
     */
    private static final SecureRandom RNG = new SecureRandom();
}
