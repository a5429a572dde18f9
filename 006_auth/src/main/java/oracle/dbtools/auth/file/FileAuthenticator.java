/*
 * Authenticates users against a credentials file in the configuration folder, with optional
 * lockout after repeated failures. The constructor parses the file once into a name-keyed map of
 * FileUser entries. authenticate asks the callback handler for name, password and identity domain,
 * looks up the user and checks the password. When a positive attempt limit is set,
 * handleLoginAttempts counts failures per user name in the shared LoginCache.LOGIN_CACHE, and it
 * can refuse even a correct password while a lock is active. The file is never reread, so edits
 * only take effect in a newly built instance.
 */
package oracle.dbtools.auth.file;

import com.google.common.cache.Cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * File based authentication
 * 
 */
@Provides
public class FileAuthenticator extends AuthenticatorBase implements Authenticator {
    /**
     * Length of a lockout once maxAttempts failures are reached; when it is not enabled, a reached
     * limit counts as already elapsed on the next attempt.
     */
    private final TimeDuration lockDuration;
    /**
     * Failures allowed before lockout; zero or less turns attempt tracking off entirely.
     */
    private final int maxAttempts;
    /**
     * Built once in the constructor and only read afterwards; keys are user names exactly as
     * written in the file.
     */
    private final Map<String, FileUser> users;

    /**
     * Matches the whole line, so a '#' after leading whitespace also marks a comment, but a '#'
     * later in a line does not.
     */
    private final static String COMMENT = "^\\s*#.*$";
    private final static String CREDENTIALS = "credentials";

    private final static String FIELD_SEP = ";";
    private final static String GROUP_SEP = ",";

    @Inject
    public FileAuthenticator(
            @Optional @Named("conf-folder") Path confFolder,
            @Optional @Named("security.credentials.file") String credentialsPath,
            @Named("security.credentials.attempts") int maxAttempts,
            @Named("security.credentials.lock.time") TimeDuration lockDuration) {
        // Without a configuration folder no users exist, so every authenticate call returns
        // unknown.
        if (confFolder == null) {
            users = Collections.emptyMap();
        }
        else {
            Path credentials = confFolder.resolve(CREDENTIALS);
            // Support override of credentials path
            if (credentialsPath != null) {
                // An explicit path replaces confFolder/credentials outright and is not resolved
                // against confFolder; it only shares confFolder's file system.
                credentials = confFolder.getFileSystem().getPath(credentialsPath);
            }
            Map<String, FileUser> users = read(credentials);
            this.users = users;
        }
        this.maxAttempts = maxAttempts;
        this.lockDuration = lockDuration;
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        // Allow handler to consume user / password / identity domain (optional)
        NameCallback n = new NameCallback("username");
        PasswordCallback p = new PasswordCallback("password", false);
        IdentityDomainCallback i = new IdentityDomainCallback();
        // All three callbacks go to a single handle call. A handler that rejects any of them,
        // including the identity domain one, ends authentication with the exception returned by
        // wrap instead of a result.
        Callback[] callbacks = new Callback[] { n, p, i };
        try {
            callbackHandler.handle(callbacks);
        }
        catch (IOException e) {
            throw wrap(e);
        }
        catch (UnsupportedCallbackException e) {
            throw wrap(e);
        }
        IdentityDomain identityDomain = i.getIdentityDomain();
        String name = n.getName();
        char[] pwd = p.getPassword();
        // Unknown names, including a null name, return here before the lockout check, so they
        // never create LOGIN_CACHE entries.
        FileUser user = users.get(name);
        if (user == null) {
            return AuthenticationResult.unknown();
        }
        boolean valid = user.validate(pwd);
        // The password is checked first so that a correct password can clear the failure count,
        // but a lockout result still overrides it.
        if (maxAttempts > 0) {
            AuthenticationResult maxLoginResult = handleLoginAttempts(name, valid);
            if (maxLoginResult != null) {
                return maxLoginResult;
            }
        }
        if (valid) {
            return AuthenticationResult.valid(user.name()).add(user.roles()).identityDomain(identityDomain).build();
        }
        return AuthenticationResult.invalid();
    }

    /**
     * Manage login attempts.
     * 
     * @param name not null
     * @param valid login status
     * @return non-null result when locked out. null when normal login processing
     *         should continue.
     */
    private AuthenticationResult handleLoginAttempts(String name, boolean valid) {
        // Entries pair a failure count with a lock start in milliseconds, which is -1 while
        // unlocked. With maxAttempts 3, failures store (1,-1), (2,-1), then (3,now). While the
        // lock runs, any attempt, even a correct one, gets notAuthorized. Once it elapses the
        // count restarts from 0, so a failure stores 1 and a success removes the entry.
        Cache<String, Pair<Integer, Long>> loginCache = LoginCache.LOGIN_CACHE;
        Pair<Integer, Long> matchingCacheEntry = loginCache.getIfPresent(name);
        if (matchingCacheEntry != null) {
            // Account already locked?
            Integer count = matchingCacheEntry.first();
            if (count >= maxAttempts) {
                // Determine time remaining on lock
                long invalidatedOn = matchingCacheEntry.second();
                long now = System.currentTimeMillis();
                boolean lockOutElapsed = !lockDuration.enabled() || lockDuration.exceeded(invalidatedOn, now);
                // Reset login count and allow access if elapsed
                if (!lockOutElapsed) {
                    return AuthenticationResult.notAuthorized(Challenges.NO_CHALLENGE);
                }
                // The valid/invalid branch below either removes this entry or overwrites it, so
                // this value never survives the call.
                loginCache.put(name, Pair.pair(1, -1L));
                count = 0;
            }
            if (valid) {
                // Reset login count for authenticated user
                loginCache.invalidate(name);
            }
            else {
                // Update login count
                Integer newCount = count + 1;
                Long timestamp = -1L;
                if (newCount >= maxAttempts) {
                    // Account locked
                    timestamp = System.currentTimeMillis();
                }
                Pair<Integer, Long> updatedPair = Pair.pair(newCount, timestamp);
                loginCache.put(name, updatedPair);
            }
        }
        else if (!valid) {
            // Log new failed authentication attempt
            loginCache.put(name, Pair.pair(1, -1L));
        }
        // null tells authenticate to continue with the normal valid or invalid result.
        return null;
    }

    /**
     * Parses lines of the form name;password;roles. For example, 'alice;<encoded>;Admin, Dev'
     * yields user alice with roles Admin and Dev after trimming. Lines with fewer than two fields
     * are skipped, a later line for the same name replaces an earlier one, and a missing file
     * gives an empty map.
     */
    private static Map<String, FileUser> read(Path file) {
        HashMap<String, FileUser> users = new HashMap<String, FileUser>();
        if (Files.exists(file)) {
            // An IOException while reading stops parsing and leaves the users read so far in the
            // returned map.
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line = reader.readLine();
                while (null != line) {
                    // Skip comment lines starting with '#'
                    if (!line.matches(COMMENT)) {
                        // String.split drops trailing empty fields, so 'bob;x;' has two parts and
                        // gets no roles.
                        String[] parts = line.split(FIELD_SEP);
                        // Should be <user>;<password>;<list of roles>
                        if (parts.length >= 2) {
                            String name = parts[0];
                            byte[] hash = new byte[64];
                            // SSHA.decode receives the password field and the 64-byte hash array;
                            // its return value is kept as the salt, and both arrays are passed to
                            // FileUser.
                            byte[] salt = SSHA.decode(parts[1], hash);
                            String[] groups = new String[0];
                            if (parts.length > 2) {
                                groups = parts[2].split(GROUP_SEP);
                                for (int i = 0; i < groups.length; i++) {
                                    groups[i] = groups[i].trim();
                                }
                            }
                            users.put(name, new FileUser(name, salt, hash, groups));
                        }
                    }
                    line = reader.readLine();
                }
            }
            catch (IOException e) {
                // Swallow
            }
        }
        return users;
    }
}
