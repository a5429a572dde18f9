/*
 * Wraps a secret after checking it. A null or empty array, or one that contains a double quote,
 * single quote or newline, raises BadRequestException.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.http.errors.BadRequestException;

public class PasswordValidator {
    private static final String INVALID_CHARS = "\"'\n"; 
    private char[] password;
    
    public PasswordValidator(char[] pass) {        
        if (isEmpty(pass)||containsIllegalChars(pass)) {
            throw new BadRequestException();
        }
        password=pass;
    }
    
    private boolean containsIllegalChars(char[] secret) {
        for (int i=0;i<secret.length;++i) {
            for (int j=0;j<INVALID_CHARS.length();++j) {
                if (INVALID_CHARS.charAt(j)==secret[i]) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean isEmpty(char[] secret) {
        return (secret == null || secret.length == 0);
    }
    
    /**
     * Masks the secret; callers that need the value must use getChars.
     */
    @Deprecated
    public String toString() {
        return "********";
    }
    
    /**
     * Returns the stored array itself, so any later change to it is seen by both this object and
     * the caller.
     */
    public char[] getChars() {
        return password;
    }
}
