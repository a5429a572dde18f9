/*
 * Signals a 412 response, built from the status code alone.
 */
package oracle.dbtools.http.errors;

public class PreConditionFailedException extends ServletResponseException {
	public PreConditionFailedException() {
		super(412);
	}

	private static final long serialVersionUID = -8552722358615562983L;

}
