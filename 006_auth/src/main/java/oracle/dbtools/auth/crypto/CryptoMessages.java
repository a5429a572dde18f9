package oracle.dbtools.auth.crypto;

/**
 * Service that seals {@link CryptoMessage} values with a key private to the application, and
 * unseals them.
 */
public interface CryptoMessages
{
    /**
     * @return a builder for a new message
     */
    CryptoMessage.Builder builder();

    /**
     * @param text the sealed text of a message
     * @return the message, or null when the text is missing, malformed, altered or not made by
     *         this application
     */
    CryptoMessage decode(String text);
}
