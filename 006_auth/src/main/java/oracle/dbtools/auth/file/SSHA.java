package oracle.dbtools.auth.file;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted SHA-512 password hashes, as stored in the credentials file: standard Base64 of the
 * 64 byte digest of the UTF-8 password followed by the salt, and then the salt itself.
 */
public final class SSHA
{
    private static final String ALGORITHM = "SHA-512";
    private static final int HASH_BYTES = 64;
    private static final int SALT_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SSHA()
    {
    }

    /**
     * Splits an encoded hash.
     *
     * @param text the encoded hash
     * @param hash receives the digest; it is filled up to its length
     * @return the salt, or null when the text is not a valid encoded hash
     */
    public static byte[] decode(String text, byte[] hash)
    {
        if (text == null)
        {
            return null;
        }
        byte[] bytes;
        try
        {
            // Trimmed so whitespace around the stored value does not break decoding.
            bytes = Base64.getDecoder().decode(text.trim());
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        // There must be at least one salt byte after the digest. Example: 80 bytes with a 64 byte
        // hash array leave a 16 byte salt.
        if (bytes.length <= hash.length)
        {
            return null;
        }
        // The length of the array passed in decides the split, so it must be 64 to read what
        // encode writes.
        System.arraycopy(bytes, 0, hash, 0, hash.length);
        return Arrays.copyOfRange(bytes, hash.length, bytes.length);
    }

    /**
     * @param password the password
     * @param salt the salt
     * @return the SHA-512 digest of the UTF-8 password followed by the salt
     */
    public static byte[] digest(char[] password, byte[] salt)
    {
        // Always UTF-8, whatever the platform charset, so non-ASCII passwords hash the same on
        // every host.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        try
        {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            // Password first, then salt; stored hashes only match in this order.
            digest.update(bytes);
            digest.update(salt);
            return digest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-512 is required of every Java platform
            throw new IllegalStateException(e);
        }
        finally
        {
            // Wipes the encoded password bytes, even when digesting fails.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Hashes a password with a new random salt, in the form {@link #decode} reads.
     *
     * @param password the password
     * @return the encoded hash
     */
    public static String encode(char[] password)
    {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] digest = digest(password, salt);
        // 64 digest bytes + 16 salt bytes = 80 bytes, which is 108 Base64 characters with one '='
        // of padding.
        byte[] bytes = new byte[HASH_BYTES + SALT_BYTES];
        System.arraycopy(digest, 0, bytes, 0, HASH_BYTES);
        System.arraycopy(salt, 0, bytes, HASH_BYTES, SALT_BYTES);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
