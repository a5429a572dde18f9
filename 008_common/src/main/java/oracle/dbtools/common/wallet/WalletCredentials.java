/*
 * Holds the credentials of one database service, a user with an optional administrator and
 * container database administrator, as a mutable object whose setters return it for chaining.
 * Every password array is cloned on the way in and on the way out, so no caller ever holds the
 * stored array. Wallet copies credentials through credentials(ServiceCredentials) both when it
 * builds a wallet and when getService hands one out.
 */
package oracle.dbtools.common.wallet;

/**
 * The credentials of one database service: the user the pool connects as and, optionally, an
 * administrator and a container database administrator. Changed in place by its setters.
 */
public final class WalletCredentials implements ServiceCredentials
{
    private WalletCredentials(final String user, final char[] password, final String adminUser,
            final char[] adminPassword, final String cdbAdminUser, final char[] cdbAdminPassword)
    {
        this.user = user;
        // Cloned so that a caller who clears or reuses its array afterwards leaves these
        // credentials unchanged; a null password stays null.
        this.password = copy(password);
        this.adminUser = adminUser;
        this.adminPassword = copy(adminPassword);
        this.cdbAdminUser = cdbAdminUser;
        this.cdbAdminPassword = copy(cdbAdminPassword);
    }

    /**
     * A copy of existing credentials.
     */
    public static WalletCredentials credentials(final ServiceCredentials existing)
    {
        // A null existing fails here with a NullPointerException, and the existing object's
        // getters may already return clones that the constructor then clones again.
        return new WalletCredentials(existing.user(), existing.password(), existing.adminUser(),
                existing.adminPassword(), existing.cdbAdminUser(), existing.cdbAdminPassword());
    }

    public static WalletCredentials credentials(final String user, final char[] password)
    {
        // The administrator pairs stay null, so Wallet.asInputStream writes no keys for them and
        // Wallet.getPassword never matches them.
        return new WalletCredentials(user, password, null, null, null, null);
    }

    public static WalletCredentials credentials(final String user, final char[] password, final String adminUser,
            final char[] adminPassword, final String cdbAdminUser, final char[] cdbAdminPassword)
    {
        return new WalletCredentials(user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
    }

    @Override
    public char[] adminPassword()
    {
        // Each call returns a new clone, so a caller may wipe it after use without losing the
        // stored password.
        return copy(adminPassword);
    }

    public WalletCredentials adminPassword(final char[] adminPassword)
    {
        this.adminPassword = copy(adminPassword);
        return this;
    }

    @Override
    public String adminUser()
    {
        return adminUser;
    }

    public WalletCredentials adminUser(final String adminUser)
    {
        this.adminUser = adminUser;
        return this;
    }

    @Override
    public char[] cdbAdminPassword()
    {
        return copy(cdbAdminPassword);
    }

    public WalletCredentials cdbAdminPassword(final char[] cdbAdminPassword)
    {
        this.cdbAdminPassword = copy(cdbAdminPassword);
        return this;
    }

    @Override
    public String cdbAdminUser()
    {
        return cdbAdminUser;
    }

    public WalletCredentials cdbAdminUser(final String cdbAdminUser)
    {
        this.cdbAdminUser = cdbAdminUser;
        return this;
    }

    @Override
    public char[] password()
    {
        return copy(password);
    }

    public WalletCredentials password(final char[] password)
    {
        // Replaces the stored array with a clone; passing null removes the password.
        this.password = copy(password);
        return this;
    }

    /**
     * Names the users only; passwords are never shown.
     */
    @Override
    public String toString()
    {
        return "WalletCredentials [user=" + user + ", adminUser=" + adminUser + ", cdbAdminUser=" + cdbAdminUser + "]";
    }

    @Override
    public String user()
    {
        return user;
    }

    public WalletCredentials user(final String user)
    {
        this.user = user;
        return this;
    }

    private static char[] copy(final char[] password)
    {
        // A clone of a char array copies every character, so the result shares nothing with its
        // source.
        return password == null ? null : password.clone();
    }

    private char[] adminPassword;
    private String adminUser;
    private char[] cdbAdminPassword;
    private String cdbAdminUser;
    private char[] password;
    private String user;
}
