package oracle.dbtools.common.util;

/**
 * Base64 encoding of binary data (RFC 4648, standard alphabet, padded).
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * The Base64 text of the bytes.
     */
    public static String byteArrayToBase64(final byte[] bytes)
    {
        // The output is padded, so two bytes give four characters ending in one '='.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
