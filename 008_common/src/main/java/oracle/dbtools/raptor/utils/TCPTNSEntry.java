package oracle.dbtools.raptor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of a {@code tnsnames.ora} file: an alias and the connect descriptor it stands for.
 */
public final class TCPTNSEntry
{
    /**
     * Creates the entry.
     *
     * @param name the alias
     * @param descriptor the connect descriptor, such as {@code (DESCRIPTION=(ADDRESS=...)...)}
     */
    public TCPTNSEntry(final String name, final String descriptor)
    {
        this.name = name;
        // All whitespace is removed, so "(HOST = db1)" is stored as "(HOST=db1)". The parameter
        // patterns rely on this because they allow no spaces. A null descriptor throws
        // NullPointerException.
        this.descriptor = descriptor.replaceAll("\\s+", "");
    }

    /**
     * The host of the first address.
     *
     * @return the host, or null
     */
    public String getHost()
    {
        return parameter("HOST");
    }

    /**
     * The thin driver URL for the descriptor.
     *
     * @return the URL, {@code jdbc:oracle:thin:@} followed by the descriptor
     */
    public String getJDBCUrl()
    {
        return "jdbc:oracle:thin:@" + descriptor;
    }

    /**
     * The alias.
     *
     * @return the alias
     */
    public String getName()
    {
        return name;
    }

    /**
     * The port of the first address.
     *
     * @return the port, or null
     */
    public String getPort()
    {
        return parameter("PORT");
    }

    /**
     * The service name.
     *
     * @return the service name, or null
     */
    public String getServiceName()
    {
        return parameter("SERVICE_NAME");
    }

    @Override
    public String toString()
    {
        return name + "=" + descriptor;
    }

    private String parameter(final String key)
    {
        // The pattern only matches a group with no nested parentheses, and the key is matched in
        // any case. find() takes the first match in the descriptor, so with several addresses the
        // first address wins. For example, "(PORT=1521)" gives "1521".
        final Matcher m = Pattern.compile("\\(" + key + "=([^()]*)\\)", Pattern.CASE_INSENSITIVE)
                .matcher(descriptor);
        // "(HOST=)" gives an empty string, not null.
        return m.find() ? m.group(1) : null;
    }

    private final String descriptor;
    private final String name;
}
