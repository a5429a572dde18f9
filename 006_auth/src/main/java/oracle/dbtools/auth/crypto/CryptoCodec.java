package oracle.dbtools.auth.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and authenticates bytes with AES-256 in GCM mode under a random key that is made when
 * the class is loaded and kept, in memory only, for the life of the application. Text made by one
 * run of the application cannot be read by another.
 * <p>
 * The encoded form is URL-safe Base64 (no padding) of a version byte, the 12 byte nonce and the
 * cipher text with its 16 byte tag, so it can be used as a cookie value as it is.
 */
final class CryptoCodec
{
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final byte VERSION = 1;

    /**
     * Made during class initialization; if no key can be made, loading the class fails.
     */
    private static final CryptoCodec INSTANCE = new CryptoCodec(newKey());

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private CryptoCodec(SecretKey key)
    {
        this.key = key;
    }

    /**
     * @param text encoded text
     * @return the plain bytes, or null when the text is malformed, was altered or was not made with
     *         this key
     */
    byte[] decode(String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }
        try
        {
            byte[] bytes = Base64.getUrlDecoder().decode(text);
            // Shortest text that can be ours: 1 version byte + 12 nonce bytes + 16 tag bytes = 29
            // bytes, so anything shorter is rejected before the cipher sees it.
            if (bytes.length < 1 + NONCE_BYTES + TAG_BITS / 8 || bytes[0] != VERSION)
            {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The nonce is read in place from bytes 1 to 12 of the decoded array, with no copy.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 1, NONCE_BYTES));
            // Cipher text and tag start at byte 13; a tag mismatch throws AEADBadTagException,
            // which is a GeneralSecurityException and so yields null.
            return cipher.doFinal(bytes, 1 + NONCE_BYTES, bytes.length - 1 - NONCE_BYTES);
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            // bad Base64, a failed tag check or a wrong key all mean the text is not ours
            return null;
        }
    }

    /**
     * @param plain the bytes to protect
     * @return the encoded text
     */
    String encode(byte[] plain)
    {
        try
        {
            byte[] nonce = new byte[NONCE_BYTES];
            // A fresh random nonce for every message: under one key GCM must never use a nonce
            // twice.
            random.nextBytes(nonce);
            // A new Cipher per call, because Cipher objects are not thread safe and this one codec
            // is shared.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(plain);
            // Example: 10 plain bytes seal to 26 (10 + 16 tag), so the buffer is 1 + 12 + 26 = 39
            // bytes, which is 52 Base64 characters without padding.
            ByteBuffer out = ByteBuffer.allocate(1 + NONCE_BYTES + sealed.length);
            out.put(VERSION).put(nonce).put(sealed);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out.array());
        }
        catch (GeneralSecurityException e)
        {
            // AES-GCM is required of every Java platform, so this does not happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the codec holding the key of this application
     */
    static CryptoCodec instance()
    {
        return INSTANCE;
    }

    private static SecretKey newKey()
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, new SecureRandom());
            return generator.generateKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
