package oracle.dbtools.http.cookies.crypto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.MultiAssociativeArray;

/**
 * Represents encrypted cookies that can be defined and read. Every application typically implements
 * this so that these cookies are encrypted and decrypted in the same manner. If you change the
 * internal API associated with the cookies, this will invalidate the use of these cookies by older
 * cookies.
 */
public interface CryptoCookies {
    
    /**
     * Adds an encrypted cookie to the response using the supplied values.
     * 
     * @param response the HTTP response being sent
     * @param name the name of the cookie
     * @param values the values to be included in the encrypted cookie
     */
    public void add(HttpServletResponse response, String name, MultiAssociativeArray<String,String> values);
    /**
     * Clears a crypto cookie.
     */
    public void clear(HttpServletRequest request, HttpServletResponse response, String name);
    /**
     * Gets an associative array of values from an encrypted cookie or null if it doesn't exist.
     */
    public MultiAssociativeArray<String, String> get(HttpServletRequest request, String name);
}
