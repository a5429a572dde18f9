package oracle.dbtools.auth.file;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A user of the credentials file: a name, the salted hash of its password and its roles.
 */
final class FileUser
{
    private final byte[] hash;
    private final String name;
    private final List<String> roles;
    private final byte[] salt;

    /**
     * @param name the user name
     * @param salt the salt of the password hash; null when the stored hash was not valid, which
     *            makes every password wrong
     * @param hash the salted SHA-512 digest of the password
     * @param roles the roles of the user
     */
    FileUser(String name, byte[] salt, byte[] hash, String[] roles)
    {
        this.name = name;
        // Null is kept as the marker of an invalid stored hash.
        this.salt = salt == null ? null : salt.clone();
        // The hash must not be null; the copy keeps it apart from the caller's array.
        this.hash = hash.clone();
        // Copied and wrapped so neither the caller nor a reader can change the roles.
        this.roles = Collections.unmodifiableList(Arrays.asList(roles.clone()));
    }

    String name()
    {
        return name;
    }

    List<String> roles()
    {
        return roles;
    }

    /**
     * @param password the password presented
     * @return true if it is the user's password
     */
    boolean validate(char[] password)
    {
        // A null salt marks a stored hash that did not decode, so no password matches.
        if (password == null || salt == null)
        {
            return false;
        }
        // compared in constant time, so timing tells nothing about how much matched
        return MessageDigest.isEqual(hash, SSHA.digest(password, salt));
    }

    @Override
    public String toString()
    {
        return "FileUser [name=" + name + ", roles=" + roles + "]";
    }
}
