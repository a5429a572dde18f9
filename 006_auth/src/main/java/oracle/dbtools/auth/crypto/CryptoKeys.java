package oracle.dbtools.auth.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A pair of secret keys: one to encrypt and one to authenticate (MAC) data of one tenant, for
 * example the tokens of one schema. Keys for a tenant can be derived from master keys, so that
 * every tenant gets its own keys without storing them.
 */
public class CryptoKeys
{
    /**
     * @param encryptionKey the encryption key, copied
     * @param macKey the MAC key, copied
     */
    protected CryptoKeys(byte[] encryptionKey, byte[] macKey)
    {
        // Copied so later changes to the caller's arrays cannot change these keys; null stays
        // null.
        this.encryptionKey = copy(encryptionKey);
        this.macKey = copy(macKey);
    }

    /**
     * Derives the keys of a tenant from these keys with HMAC-SHA256, so the same tenant always gets
     * the same keys and different tenants get unrelated keys.
     *
     * @param tenant the tenant identifier, for example a schema identifier
     * @return the keys of the tenant
     */
    public CryptoKeys derive(String tenant)
    {
        // The MAC key is the seed when present, else the encryption key.
        byte[] seed = macKey != null ? macKey : encryptionKey;
        // Checked here because SecretKeySpec rejects an empty key with an
        // IllegalArgumentException.
        if (seed == null || seed.length == 0)
        {
            throw new IllegalStateException("No key material to derive from");
        }
        // The two labels keep the derived encryption and MAC keys apart for the same tenant; each
        // is the 32 byte HMAC-SHA256 output. A null tenant is concatenated as the text "null".
        return new CryptoKeys(hmac(seed, "encryption:" + tenant), hmac(seed, "mac:" + tenant));
    }

    /**
     * @return a copy of the encryption key, or null when there is none
     */
    public byte[] encryptionKey()
    {
        return copy(encryptionKey);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof CryptoKeys))
        {
            return false;
        }
        CryptoKeys other = (CryptoKeys) obj;
        // Compares key contents, not array identity.
        return Arrays.equals(encryptionKey, other.encryptionKey) && Arrays.equals(macKey, other.macKey);
    }

    @Override
    public int hashCode()
    {
        // Built from the same contents as equals, so equal keys hash alike.
        return 31 * Arrays.hashCode(encryptionKey) + Arrays.hashCode(macKey);
    }

    /**
     * @return a copy of the MAC key, or null when there is none
     */
    public byte[] macKey()
    {
        return copy(macKey);
    }

    /**
     * Never shows the key material.
     */
    @Override
    public String toString()
    {
        return "CryptoKeys [*****]";
    }

    /**
     * @return a builder for keys given as bytes
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * @return new random 256 bit keys
     */
    public static CryptoKeys generate()
    {
        return new CryptoKeys(random(), random());
    }

    private static byte[] copy(byte[] bytes)
    {
        return bytes == null ? null : bytes.clone();
    }

    private static byte[] hmac(byte[] key, String text)
    {
        try
        {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key, HMAC));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            // HmacSHA256 is required of every Java platform
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random()
    {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * Collects the two keys.
     */
    public static class Builder
    {
        private Builder()
        {
        }

        public CryptoKeys build()
        {
            // The builder hands over its arrays uncopied; the constructor copies them, so changes
            // after build have no effect.
            return new CryptoKeys(encryptionKey, macKey);
        }

        public Builder encryptionKey(byte[] encryptionKey)
        {
            this.encryptionKey = encryptionKey;
            return this;
        }

        public Builder macKey(byte[] macKey)
        {
            this.macKey = macKey;
            return this;
        }

        private byte[] encryptionKey;

        private byte[] macKey;
    }

    private final byte[] encryptionKey;

    private final byte[] macKey;

    private static final String HMAC = "HmacSHA256";

    private static final int KEY_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();
}
