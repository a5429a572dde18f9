package oracle.dbtools.http.cookies;

import oracle.dbtools.http.errors.BadRequestException;

/**
 * Represents a bad request where multiple values to a single name have been defined.
 */
public class MultipleCookieValueException extends BadRequestException {
    
    /**
     * Keep this fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -2271440749119985581L;

    public MultipleCookieValueException() {
        super();
    }
}
