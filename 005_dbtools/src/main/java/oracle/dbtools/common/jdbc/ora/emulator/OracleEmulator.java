package oracle.dbtools.common.jdbc.ora.emulator;

/**
 * Entry point of the Oracle emulator: a stand-in database, made of embedded Apache Derby
 * databases, that answers the few Oracle idioms this product relies on. It is chosen with the
 * setting {@code jdbc.connectionFactory=emulator}; {@code db.customURL} may name another Derby
 * database, otherwise {@link #url()} is used.
 * <p>
 * A Derby URL may carry the attribute {@code container=<name>}, read by the emulator itself: the
 * connection then starts in that emulated container. With {@code container=CDB$ROOT} the database
 * acts as a container database whose pluggable databases are the Derby databases named
 * {@code <database>_<container name in lower case>}. Without it the database acts as a database
 * without containers.
 */
public final class OracleEmulator
{
    private OracleEmulator()
    {
    }

    /**
     * The default emulator URL: an in-memory Derby database, created when first used and shared by
     * every pool of this process that uses the default.
     *
     * @return the JDBC URL
     */
    public static String url()
    {
        return DEFAULT_URL;
    }

    /**
     * The name of the default in-memory database.
     */
    static final String DEFAULT_DATABASE = "emulator";

    /**
     * create=true has Derby create the in-memory database on the first connection. Later
     * connections in the same process reach that same database, which is why pools using the
     * default share it.
     */
    private static final String DEFAULT_URL = "jdbc:derby:memory:" + DEFAULT_DATABASE + ";create=true";
}
