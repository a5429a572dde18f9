package oracle.dbtools.common.secrets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypts secrets (such as passwords recorded for replay by the command line) so they can be
 * kept in text files. The text is {@value #MARKER} followed by the Base64 form of a random 12 byte
 * IV and the AES-GCM cipher text. The 256 bit key is kept in a key file readable only by its
 * owner, made on first use: by default {@code ~/.dbtools/secrets.key}, or the file named by the
 * system property {@value #KEY_FILE_PROPERTY}. Text without the marker is taken to be a secret
 * written in the clear, and is returned as it is.
 */
@Provides
public class Secrets
{
    @Inject
    public Secrets()
    {
        this(defaultKeyFile());
    }

    public Secrets(final Path keyFile)
    {
        this.keyFile = keyFile;
    }

    public static Secrets getInstance()
    {
        return INSTANCE;
    }

    /**
     * The clear text of a secret made by {@link #encrypt(char[])}.
     *
     * @throws IOException
     *             if the key cannot be read or the text was not made with it
     */
    public char[] decrypt(final String text) throws IOException
    {
        if (text == null)
        {
            return null;
        }
        // Unmarked text is taken as a secret stored in the clear and is returned unchanged.
        if (!text.startsWith(MARKER))
        {
            return text.toCharArray();
        }
        try
        {
            // The first 12 bytes are the IV. The rest is the cipher text with the 16 byte tag. Bad
            // Base64 throws IllegalArgumentException, which is turned into IOException below.
            final byte[] bytes = Base64.getDecoder().decode(text.substring(MARKER.length()));
            // With no bytes past the IV there is no cipher text to open.
            if (bytes.length <= IV_LENGTH)
            {
                throw new IOException("The secret is too short");
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Decrypting never makes a key file. A missing file is an IOException, not a new key.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            // doFinal checks the 128 bit tag. A wrong key or altered text fails with
            // AEADBadTagException, a GeneralSecurityException.
            final byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            final CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            Arrays.fill(plain, (byte) 0);
            final char[] secret = new char[chars.remaining()];
            chars.get(secret);
            return secret;
        }
        catch (final GeneralSecurityException | IllegalArgumentException e)
        {
            throw new IOException("The secret cannot be decrypted with the key in " + keyFile, e);
        }
    }

    /**
     * The encrypted text of the secret.
     *
     * @throws IOException
     *             if the key cannot be read or made
     */
    public String encrypt(final char[] secret) throws IOException
    {
        // secret must not be null, unlike text in decrypt. The encode buffer may be larger than
        // its content, so only the remaining bytes are copied.
        final ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        final byte[] plain = new byte[encoded.remaining()];
        encoded.get(plain);
        try
        {
            final byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV each call keeps GCM from reusing an IV under one key. The same
            // secret encrypted twice gives different text.
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] sealed = cipher.doFinal(plain);
            // An 8 byte secret seals to 8 + 16 = 24 bytes. With the IV that makes 36 bytes, or 48
            // Base64 characters after the marker.
            final byte[] all = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, all, IV_LENGTH, sealed.length);
            return MARKER + Base64.getEncoder().encodeToString(all);
        }
        catch (final GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // The clear bytes are zeroed even when encryption fails.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * The key from the key file; when asked to, makes the file if it does not exist.
     */
    private synchronized SecretKey key(final boolean create) throws IOException, GeneralSecurityException
    {
        // The key is read once and kept for the life of this object. Replacing the file later has
        // no effect on it.
        if (key != null)
        {
            return key;
        }
        if (!Files.exists(keyFile))
        {
            if (!create)
            {
                throw new IOException("There is no key file: " + keyFile);
            }
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, RANDOM);
            final byte[] encoded = generator.generateKey().getEncoded();
            // The key is read back from the file below, so the key used is always the one on disk.
            // If another process made the file first, that process's key is used.
            write(encoded);
        }
        // The file holds the Base64 text of the key in ASCII. trim allows a trailing newline.
        final byte[] encoded = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim());
        key = new SecretKeySpec(encoded, "AES");
        return key;
    }

    /**
     * Writes a new key file readable and writable only by its owner.
     */
    private void write(final byte[] encoded) throws IOException
    {
        final Path folder = keyFile.toAbsolutePath().getParent();
        if (folder != null)
        {
            Files.createDirectories(folder);
        }
        try
        {
            // The permissions are set as the file is made, so it is never readable by others, even
            // briefly.
            Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        catch (final UnsupportedOperationException e)
        {
            Files.createFile(keyFile);
            keyFile.toFile().setReadable(false, false);
            keyFile.toFile().setReadable(true, true);
            keyFile.toFile().setWritable(false, false);
            keyFile.toFile().setWritable(true, true);
        }
        catch (final FileAlreadyExistsException e)
        {
            // made meanwhile by another process: use that one
            return;
        }
        // The key is written only after the file exists with its restricted permissions.
        Files.write(keyFile, Base64.getEncoder().encode(encoded));
    }

    private static Path defaultKeyFile()
    {
        final String configured = System.getProperty(KEY_FILE_PROPERTY);
        // A blank property is ignored and the default file is used.
        if (configured != null && !configured.trim().isEmpty())
        {
            return Paths.get(configured.trim());
        }
        return Paths.get(System.getProperty("user.home"), ".dbtools", "secrets.key");
    }

    /**
     * This is only read or set inside the synchronized key method.
     */
    private SecretKey key;

    private final Path keyFile;

    private static final int IV_LENGTH = 12;

    private static final int KEY_BITS = 256;

    /**
     * The system property naming the key file.
     */
    private static final String KEY_FILE_PROPERTY = "dbtools.secrets.keyFile";

    private static final String MARKER = "{AES-GCM}";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final int TAG_BITS = 128;

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Built when the class loads. Setting the key file property after that does not change this
     * instance.
     */
    private static final Secrets INSTANCE = new Secrets();
}
