/*
 * A CallbackHandler whose three factories each fill a different subset of user, password,
 * Authorization header and request; unset fields stay null. handle() walks the callbacks in order
 * and answers each from those fields. The static helpers serve other tests: application() builds
 * the program's services over a configuration folder. rsa(), publicKey() and jwt() produce a key
 * pair, its configurable public key, and tokens signed by it.
 */
package oracle.dbtools.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * Answers the callbacks that authenticators ask, as a request handler does: a user name and
 * password, an {@code Authorization} header and the request; anything not given stays empty.
 * Also starts the program's services over a configuration folder and signs JSON Web Tokens.
 */
public final class Credentials implements CallbackHandler
{
    private Credentials(String user, String password, String authorization, HttpServletRequest request)
    {
        this.user = user;
        this.password = password;
        this.authorization = authorization;
        this.request = request;
    }

    public static Credentials basic(String user, String password)
    {
        // No header or request, so an Authorization callback gets null and a request callback gets
        // null.
        return new Credentials(user, password, null, null);
    }

    public static Credentials bearer(String token)
    {
        // The token is sent in the "Bearer <token>" form that authenticators read from the
        // Authorization header.
        return new Credentials(null, null, "Bearer " + token, null);
    }

    public static Credentials request(HttpServletRequest request, String user, String password)
    {
        return new Credentials(user, password, null, request);
    }

    /**
     * The program's services over the configuration folder, as the web application builds them.
     */
    public static ApplicationContext application(Path conf)
    {
        // Services are found through this class's loader.
        return new ApplicationContext(ConfigurationContext.builder().using(conf).build(),
                ApplicationContext.using(Credentials.class.getClassLoader()));
    }

    /**
     * @return a new RSA key pair; {@link #publicKey} gives the value of {@code security.jwt.publicKey}
     */
    public static KeyPair rsa() throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String publicKey(KeyPair keys)
    {
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes, written here in standard Base64
        // with padding.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * @return a JSON Web Token with the claims, signed RS256 with the private key
     */
    public static String jwt(KeyPair keys, String claims) throws GeneralSecurityException
    {
        // Token parts use URL-safe Base64 without padding, so the result is free of "+", "/" and
        // "=".
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The signed content is the encoded fixed header, a dot, and the encoded claims. The
        // signature is then appended as a third dot-separated part.
        String content = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        // SHA256withRSA is the algorithm that the RS256 header names.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return content + "." + base64.encodeToString(signature.sign());
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                ((NameCallback) callback).setName(user);
            }
            else if (callback instanceof PasswordCallback)
            {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            }
            else if (callback instanceof HeaderCallback)
            {
                HeaderCallback header = (HeaderCallback) callback;
                // Only the Authorization header is answered, matched case-insensitively; any other
                // header name gets null.
                header.setValue("Authorization".equalsIgnoreCase(header.getName()) ? authorization : null);
            }
            else if (callback instanceof HttpServletRequestCallback)
            {
                ((HttpServletRequestCallback) callback).setRequest(request);
            }
            else if (!(callback instanceof IdentityDomainCallback))
            {
                // IdentityDomainCallback falls through unanswered; any other unknown callback type
                // aborts the whole handle() call.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private final String authorization;
    private final String password;
    private final HttpServletRequest request;
    private final String user;
}
