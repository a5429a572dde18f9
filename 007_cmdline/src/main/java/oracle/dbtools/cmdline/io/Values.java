package oracle.dbtools.cmdline.io;

import java.io.IOException;

import javax.inject.Inject;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Collection services necessary when handling prompts.
 *
 * Converts values to and from their textual input form, and encrypts or decrypts
 * sensitive values.
 */
@Provides
class Values {
    /**
     * The global provided value.
     */
    private final Secrets secrets;

    /**
     * Hidden constructor. This object is annotated for dependency injection.
     *
     * @param secrets the secrets to use
     */
    @Inject
    Values(Secrets secrets) {
        this.secrets = secrets;
    }


    /**
     * @param object sensitive data to encrypt
     * @return a string representation of the input
     */
    public String asSecret(Object object) throws IOException {
        // A null object throws NullPointerException. A non-array gets IllegalArgumentException. An
        // array of another type passes this test and then fails the cast with ClassCastException.
        if (object.getClass().isArray()) {
            char[] secret = (char[])object;
            return secrets.encrypt(secret);
        }

        throw new IllegalArgumentException("Must be a char[] array");
   }

    /**
     * @param cipherText sensitive data to be decrypted
     * @return the unencrypted value
     */
    public char[] secret(char[] cipherText) throws IOException {
        // The cipher text is turned into a String before decryption.
        return secrets.decrypt(new String(cipherText));
    }

    /**
     * @param value the value to be represented as a string as an input format
     * @return a sequence of characters sufficient to &ldquo;translate&rdquo;
     *         back to the same <em>value</em> under {@link #valueOf(Class, String)}
     */
    final String asString(Object value) {
        // Paired with valueOf: the string produced here is meant to convert back to an equal
        // value.
        return PrimitiveTypes.string(value);
    }

    /**
     * @param type the type expected to be produced
     * @param value the input previously received
     * @return value translated into the appropriate type
     */
    @SuppressWarnings("unchecked")
    final <T> T valueOf(Class<T> type, String value) {
        // The cast is unchecked. A result not of type T fails only where the caller uses it.
        return PrimitiveTypes.valueOf(value, type);
    }

    /**
     * Returns a cached (global) instance.
     *
     * @return global reference
     */
    public static Values getInstance() {
        // Shared instance, created at class load with Secrets.getInstance().
        return INSTANCE;
    }

    /**
     * Initialized at class load. Set once and read multiple times.
     */
    private static final Values INSTANCE = new Values(Secrets.getInstance());
}
