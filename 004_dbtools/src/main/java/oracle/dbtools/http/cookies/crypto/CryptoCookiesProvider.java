/*
 * Stores a multi-valued map in a cookie as an encrypted message and reads it back. add packs the
 * values into a CryptoMessages builder and writes its string form as the cookie value. get decodes
 * that value with the same CryptoMessages instance and returns the payload. clear is handed to
 * HttpCookies.
 */
package oracle.dbtools.http.cookies.crypto;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpCookie;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Allows us to define crypto cookies.
 *
 */
@Provides
public class CryptoCookiesProvider implements CryptoCookies {
    
    private final HttpCookies cookies;
    private final CryptoMessages crypto;

    @Inject
    CryptoCookiesProvider(HttpCookies cookies, CryptoMessages crypto) {
        this.cookies = cookies;
        this.crypto = crypto;
    }
    
    @Override
    public void add(HttpServletResponse response, String name, MultiAssociativeArray<String, String> values) {
        String encrypted = crypto.builder()
                .add(values)
            .build()
            .toString();
        
        // Only the name and value are set on the builder here.
        HttpResponseCookie.Builder builder = cookies.cookie(name).value(encrypted);
        HttpResponseCookie cookie = builder.build();
        
        cookie.add(response);
    }
    
    /**
     * Clears a crypto cookie.
     */
    
    @Override
    public void clear(HttpServletRequest request, HttpServletResponse response, String name) {
        cookies.clear(request, response, name);
    }

    @Override
    public MultiAssociativeArray<String, String> get(HttpServletRequest request, String name) {
        
        HttpCookie cookie = cookies.cookie(request, name);
        
        // Returns null both when the cookie is absent and when decode yields null, so callers
        // cannot tell these two cases apart.
        if (cookie == null) {
            return null;
        }

        String encrypted = cookie.value();
        CryptoMessage decoded = crypto.decode(encrypted);
        
        if (decoded == null) {
            return null;
        }
        
        return decoded.payload();
    }
}
