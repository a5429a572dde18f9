/*
 * Re-signals another UnauthorizedException, keeping it as the cause and copying its challenges and
 * reasons.
 */
package oracle.dbtools.http.errors;

public class PlainUnauthorizedException extends UnauthorizedException {
	public PlainUnauthorizedException(UnauthorizedException cause) {
		super(cause, cause.challenges(), cause.reasons());
	}

	private static final long serialVersionUID = 8664937555816686519L;

}
