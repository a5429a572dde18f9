package oracle.dbtools.common.wallet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.util.Passwords;

/**
 * The database credentials kept in the auto-login wallet file {@code cwallet.sso}, by service
 * alias (e.g. {@code host:1521/service}).
 * <p>
 * The wallet files that database tools write are in the vendor's own PKI format, whose reader is
 * not available to this program. This class therefore reads and writes its own simple form of the
 * file: a first line {@value #HEADER}, then Java properties text holding, for each service, its
 * alias and credentials, passwords in Base64. Reading a {@code cwallet.sso} that this program did
 * not write fails with a {@link WalletException}. The file must be protected by its permissions,
 * as any auto-login wallet must.
 */
public final class Wallet
{
    /**
     * Builds a changed copy of a {@link Wallet}.
     */
    public static final class Builder
    {
        /**
         * The credentials are not copied here: {@link #build()} copies them into the new wallet.
         */
        private Builder(final Map<String, WalletCredentials> services)
        {
            this.services.putAll(services);
        }

        public Wallet build() throws WalletException
        {
            return new Wallet(services);
        }

        /**
         * Sets (replaces) the credentials of the service.
         */
        public Builder set(final String serviceAlias, final ServiceCredentials credentials)
        {
            // The credentials are copied, so later changes to the caller's object do not reach the
            // builder.
            services.put(serviceAlias, WalletCredentials.credentials(credentials));
            return this;
        }

        /**
         * A TreeMap keeps the services sorted by alias, so a written wallet numbers them in alias
         * order.
         */
        private final Map<String, WalletCredentials> services = new TreeMap<>();
    }

    private Wallet(final Map<String, WalletCredentials> services)
    {
        // Each entry is copied because WalletCredentials is changed in place by its setters.
        // Without the copy, the builder or a caller could change this wallet's credentials through
        // an object they still hold.
        final Map<String, WalletCredentials> copy = new TreeMap<>();
        for (final Map.Entry<String, WalletCredentials> entry : services.entrySet())
        {
            copy.put(entry.getKey(), WalletCredentials.credentials(entry.getValue()));
        }
        // The map itself cannot be changed either; all changes go through modify() and a new
        // wallet.
        this.services = Collections.unmodifiableMap(copy);
    }

    /**
     * A wallet holding no credentials.
     */
    public static Wallet empty()
    {
        return EMPTY;
    }

    /**
     * The JDBC URL of the database service that an alias names.
     */
    public static String jdbcUrlForServiceAlias(final String serviceAlias)
    {
        return "jdbc:oracle:thin:@" + serviceAlias;
    }

    /**
     * Reads the wallet in the stream (which is not closed).
     *
     * @throws WalletException
     *             if the stream cannot be read or is not a wallet this program wrote
     */
    public static Wallet read(final InputStream content) throws WalletException
    {
        try
        {
            // The header and the properties are read through the same BufferedReader. A second
            // reader on the stream could miss text that this one has already buffered.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8));
            final String header = reader.readLine();
            // Surrounding spaces around the header are tolerated. An empty stream gives a null
            // header and is rejected.
            if (header == null || !HEADER.equals(header.trim()))
            {
                throw new WalletException(new IOException(
                        "Not a wallet written by this program; wallets written by other tools cannot be read"));
            }
            final Properties properties = new Properties();
            properties.load(reader);
            final Map<String, WalletCredentials> services = new TreeMap<>();
            // Services are numbered 0, 1, 2, … with no gaps. Reading stops at the first missing
            // alias, so any entries after a gap are ignored.
            for (int i = 0;; i++)
            {
                final String prefix = "service." + i + ".";
                final String alias = properties.getProperty(prefix + "alias");
                if (alias == null)
                {
                    break;
                }
                // A missing user or password key gives null, and decode() passes null through.
                services.put(alias, WalletCredentials.credentials(properties.getProperty(prefix + "user"),
                        decode(properties.getProperty(prefix + "password")), properties.getProperty(prefix + "adminUser"),
                        decode(properties.getProperty(prefix + "adminPassword")),
                        properties.getProperty(prefix + "cdbAdminUser"),
                        decode(properties.getProperty(prefix + "cdbAdminPassword"))));
            }
            return new Wallet(services);
        }
        catch (final WalletException e)
        {
            // A WalletException is passed through as it is, not wrapped again.
            throw e;
        }
        catch (final IOException | IllegalArgumentException e)
        {
            throw new WalletException(e);
        }
    }

    /**
     * Reads the wallet {@code cwallet.sso} in the folder (or the wallet file itself, when the path
     * names a file).
     *
     * @throws WalletException
     *             if there is no such file, or it cannot be read, or it is not a wallet this
     *             program wrote
     */
    public static Wallet read(final Path folder) throws WalletException
    {
        // A path that does not exist is neither a directory nor a regular file, so it fails below
        // with NoSuchFileException.
        final Path file = Files.isDirectory(folder) ? folder.resolve(AUTO_LOGIN_WALLET) : folder;
        if (!Files.isRegularFile(file))
        {
            throw new WalletException(new NoSuchFileException(file.toString()));
        }
        try (InputStream in = Files.newInputStream(file))
        {
            return read(in);
        }
        catch (final WalletException e)
        {
            throw e;
        }
        catch (final IOException e)
        {
            throw new WalletException(e);
        }
    }

    /**
     * The alias of a database service, e.g. {@code db.example.com:1521/orcl}.
     */
    public static String serviceAlias(final String host, final int port, final String serviceName)
    {
        return host + ":" + port + "/" + serviceName;
    }

    /**
     * The wallet file content.
     */
    public InputStream asInputStream() throws IOException
    {
        final Properties properties = new Properties();
        // The numbering starts at 0 and has no gaps, because read() stops at the first missing
        // index.
        int i = 0;
        for (final Map.Entry<String, WalletCredentials> entry : services.entrySet())
        {
            final String prefix = "service." + i++ + ".";
            final WalletCredentials credentials = entry.getValue();
            // Null values are not written, so read() gets them back as null. read() decodes the
            // password values as Base64 of UTF-8 text.
            properties.setProperty(prefix + "alias", entry.getKey());
            set(properties, prefix + "user", credentials.user());
            set(properties, prefix + "password", Passwords.goingOut(credentials.password()));
            set(properties, prefix + "adminUser", credentials.adminUser());
            set(properties, prefix + "adminPassword", Passwords.goingOut(credentials.adminPassword()));
            set(properties, prefix + "cdbAdminUser", credentials.cdbAdminUser());
            set(properties, prefix + "cdbAdminPassword", Passwords.goingOut(credentials.cdbAdminPassword()));
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Writer out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        // The header must be the first line, because read() checks it before loading the
        // properties. Properties.store then adds its own date comment, which load skips.
        out.write(HEADER);
        out.write('\n');
        properties.store(out, null);
        out.flush();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Lists the services and their users; passwords are not shown.
     */
    public void dump(final Appendable out) throws IOException
    {
        for (final Map.Entry<String, WalletCredentials> entry : services.entrySet())
        {
            final WalletCredentials credentials = entry.getValue();
            out.append(entry.getKey()).append(": user=").append(String.valueOf(credentials.user()));
            if (credentials.adminUser() != null)
            {
                out.append(", adminUser=").append(credentials.adminUser());
            }
            if (credentials.cdbAdminUser() != null)
            {
                out.append(", cdbAdminUser=").append(credentials.cdbAdminUser());
            }
            out.append('\n');
        }
    }

    /**
     * The password of the user (the service's user, administrator or container database
     * administrator, compared ignoring case) for the service, or null when the wallet has none.
     */
    public char[] getPassword(final String serviceAlias, final String user) throws WalletException
    {
        // The passwords returned are copies; clearing them leaves the wallet unchanged.
        final WalletCredentials credentials = services.get(serviceAlias);
        if (credentials == null || user == null)
        {
            return null;
        }
        // equalsIgnoreCase(null) is false, so a role with no user never matches. When the same
        // name holds several roles, the service's user wins first, then the administrator.
        if (user.equalsIgnoreCase(credentials.user()))
        {
            return credentials.password();
        }
        if (user.equalsIgnoreCase(credentials.adminUser()))
        {
            return credentials.adminPassword();
        }
        if (user.equalsIgnoreCase(credentials.cdbAdminUser()))
        {
            return credentials.cdbAdminPassword();
        }
        return null;
    }

    /**
     * The credentials of the service, or null when the wallet has none.
     */
    public ServiceCredentials getService(final String serviceAlias)
    {
        final WalletCredentials credentials = services.get(serviceAlias);
        // A copy is returned, so the caller cannot change the wallet's entry.
        return credentials == null ? null : WalletCredentials.credentials(credentials);
    }

    public Builder modify() throws WalletException
    {
        return new Builder(services);
    }

    @Override
    public String toString()
    {
        return "Wallet " + services.keySet();
    }

    /**
     * The value is Base64 of the password's UTF-8 bytes; for example, "YWJj" gives the characters
     * abc. Malformed Base64 throws IllegalArgumentException, which read() reports.
     */
    private static char[] decode(final String encoded)
    {
        if (encoded == null)
        {
            return null;
        }
        final byte[] bytes = Base64.getDecoder().decode(encoded);
        final CharBuffer chars = StandardCharsets.UTF_8.decode(java.nio.ByteBuffer.wrap(bytes));
        // remaining() gives the decoded length; the buffer's backing array may be longer than the
        // text.
        final char[] password = new char[chars.remaining()];
        chars.get(password);
        return password;
    }

    private static void set(final Properties properties, final String name, final String value)
    {
        if (value != null)
        {
            properties.setProperty(name, value);
        }
    }

    private final Map<String, WalletCredentials> services;

    /**
     * The first line of a wallet file this program writes.
     */
    private static final String HEADER = "# dbtools credentials wallet 1";

    private static final String AUTO_LOGIN_WALLET = "cwallet.sso";

    /**
     * EMPTY is built through the constructor, so it has the same unmodifiable map as any other
     * wallet.
     */
    private static final Wallet EMPTY = new Wallet(new LinkedHashMap<>());
}
