package oracle.dbtools.auth.crypto;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The application wide {@link CryptoKeys}: random keys made once at start up and kept in memory,
 * from which the keys of each schema are derived.
 */
@Provides(CryptoKeys.class)
@ApplicationScoped
public class MasterCryptoKeys extends CryptoKeys
{
    @Inject
    public MasterCryptoKeys()
    {
        // Fresh random keys for every instance; being application scoped, one set serves the whole
        // application until it stops.
        this(CryptoKeys.generate());
    }

    private MasterCryptoKeys(CryptoKeys random)
    {
        super(random.encryptionKey(), random.macKey());
    }
}
