// Stand-in for the vendor's PKI library type of the same name: only the members this project calls.
package oracle.security.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * The security provider of the vendor's wallets. It registers the wallet key store type
 * {@code SSO} (an auto-login wallet, {@code cwallet.sso}) so that the type is known, but the
 * wallet format itself is not rebuilt: loading such a store fails with an exception saying so.
 */
public class OraclePKIProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    /**
     * The provider, to pass to {@link java.security.Security#addProvider(Provider)}.
     */
    public OraclePKIProvider()
    {
        super("OraclePKI", "1.0", "Wallet key store type SSO (wallets cannot be read by this build)");
        this.putService(new Service(this, "KeyStore", "SSO", WalletKeyStore.class.getName(), null, null));
    }

    /**
     * The wallet key store: it cannot be loaded, so it never holds an entry.
     */
    public static final class WalletKeyStore extends KeyStoreSpi
    {
        /**
         * Made by the provider framework.
         */
        public WalletKeyStore()
        {
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.emptyEnumeration();
        }

        @Override
        public boolean engineContainsAlias(final String alias)
        {
            return false;
        }

        @Override
        public void engineDeleteEntry(final String alias)
        {
            // no entries
        }

        @Override
        public Certificate engineGetCertificate(final String alias)
        {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert)
        {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias)
        {
            return null;
        }

        @Override
        public Date engineGetCreationDate(final String alias)
        {
            return null;
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password)
        {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias)
        {
            return false;
        }

        @Override
        public boolean engineIsKeyEntry(final String alias)
        {
            return false;
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) throws IOException
        {
            // Unlike the vendor's provider, which reads an auto-login wallet without a password,
            // every load fails here. A KeyStore of this type therefore never becomes usable.
            throw new IOException("The vendor's wallet format (SSO) cannot be read: its library is not part of this build");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert)
        {
            throw new IllegalStateException("The wallet key store was not loaded");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain)
        {
            throw new IllegalStateException("The wallet key store was not loaded");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password,
                final Certificate[] chain)
        {
            throw new IllegalStateException("The wallet key store was not loaded");
        }

        @Override
        public int engineSize()
        {
            return 0;
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) throws IOException
        {
            throw new IOException("The vendor's wallet format (SSO) cannot be written: its library is not part of this build");
        }
    }
}
