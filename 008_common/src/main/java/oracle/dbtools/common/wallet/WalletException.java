/*
 * Checked IOException subtype that wraps an underlying cause from wallet handling.
 */
package oracle.dbtools.common.wallet;

import java.io.IOException;

public class WalletException extends IOException {

	private static final long serialVersionUID = 5419456486331250956L;

	public WalletException(Throwable cause) {
		super(cause);
	}
}
