/*
 * Injectable provider that reads an SSO wallet from wallet/cwallet.sso inside a given folder, but
 * only when that folder lies inside the injected conf folder.
 */
package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class Wallets {

	@Inject
	public Wallets(@Optional @Named("conf-folder") Path conf) {
		this.conf = conf;
	}


	/**
	 * Returns null when no conf folder was injected, the folder is outside it, or the wallet file
	 * is absent. Path.startsWith compares whole name elements, so /conf/a passes for /conf but
	 * /confx does not.
	 */
	public Wallet read(Path confFolder) throws IOException {
		if (conf != null && confFolder.startsWith(conf)) {
			Path ssoWallet = confFolder.resolve(WALLET_PATH);
			if (Files.exists(ssoWallet)) {
				try (InputStream in = Files.newInputStream(ssoWallet)) {
					Wallet wallet = Wallet.read(in);
					return wallet;
				}
			}
		}
		return null;
	}
	
	private final Path conf;
	private static final String WALLET_PATH = "wallet/cwallet.sso";
	
}
