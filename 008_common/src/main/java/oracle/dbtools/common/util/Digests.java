package oracle.dbtools.common.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests (SHA-256) of text and streams.
 */
public final class Digests
{
    private Digests()
    {
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Feeds text, bytes and streams into one digest.
     */
    public static final class Builder
    {
        private Builder()
        {
            try
            {
                digest = MessageDigest.getInstance(ALGORITHM);
            }
            catch (final NoSuchAlgorithmException e)
            {
                // Every Java platform must support SHA-256, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The digest of everything fed in so far; the builder starts over afterwards.
         */
        public byte[] build()
        {
            // MessageDigest.digest() resets the digest. Each result is 32 bytes.
            return digest.digest();
        }

        /**
         * Feeds bytes.
         */
        public Builder digest(final byte[] bytes)
        {
            digest.update(bytes);
            return this;
        }

        /**
         * Feeds the UTF-8 form of the text; null feeds nothing.
         */
        public Builder digest(final CharSequence text)
        {
            if (text != null)
            {
                digest.update(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            return this;
        }

        /**
         * A stream that feeds every byte read from it; the digest covers the bytes once read.
         */
        public InputStream stream(final InputStream in)
        {
            // The stream shares this builder's digest, so bytes read from it and bytes fed
            // directly go into one digest in the order they happen.
            return new DigestInputStream(in, digest);
        }

        /**
         * MessageDigest is not thread safe, so a builder is for one thread at a time.
         */
        private final MessageDigest digest;
    }

    private static final String ALGORITHM = "SHA-256";
}
