package oracle.dbtools.auth.crypto;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Seals messages with AES-256-GCM under a random key made once and kept in memory for the life of
 * the application, so every instance and every scope shares it, and sealed text does not survive a
 * restart.
 */
@Provides
public class CryptoMessagesProvider implements CryptoMessages
{
    private final CryptoCodec codec;

    @Inject
    public CryptoMessagesProvider()
    {
        // Every instance uses the one codec, so text sealed through any instance decodes through
        // any other.
        this.codec = CryptoCodec.instance();
    }

    @Override
    public CryptoMessage.Builder builder()
    {
        return new CryptoMessage.Builder(codec);
    }

    @Override
    public CryptoMessage decode(String text)
    {
        return CryptoMessage.decode(codec, text);
    }
}
