package oracle.dbtools.common.jdbc.ora.emulator;

import java.util.Locale;
import java.util.Objects;

/**
 * Where an emulated container lives: the Derby URL of the database that plays it. The root
 * container ({@code CDB$ROOT}) is the database named by the pool's URL; each pluggable database is
 * a Derby database beside it, named after the root database and the container.
 */
final class OracleEmulatorContainer
{
    /**
     * The kinds of emulated container and the container ids the Oracle database reports for them.
     */
    enum Kind
    {
        /** A database without containers; it reports container id 0. */
        NON_CONTAINER(0),
        /** The root of a container database; it reports container id 1. */
        CDB(1),
        /** A pluggable database; it reports container id 3, the first id Oracle gives one. */
        PDB(3);

        Kind(final int containerId)
        {
            this.containerId = containerId;
        }

        /**
         * The id the database reports for a container of this kind.
         *
         * @return the id
         */
        int containerId()
        {
            return containerId;
        }

        /**
         * The kind of the named container: none for null, the root for {@code CDB$ROOT} (in any
         * case), a pluggable database otherwise.
         *
         * @param container the container name, may be null
         * @return the kind
         */
        static Kind kind(final String container)
        {
            if (container == null)
            {
                return NON_CONTAINER;
            }
            // The root name matches in any case, so "cdb$root" is the root too.
            if (ROOT.equalsIgnoreCase(container))
            {
                return CDB;
            }
            return PDB;
        }

        private final int containerId;
    }

    private OracleEmulatorContainer(final String url, final String container)
    {
        this.url = url;
        this.container = container;
    }

    /**
     * Reads the emulator settings of a pool URL: the Derby URL without the emulator's own
     * {@code container} attribute, and the container the connections start in.
     *
     * @param url the pool URL
     * @return the root container
     */
    static OracleEmulatorContainer root(final String url)
    {
        // A null URL means the default in-memory database.
        final String source = url == null ? OracleEmulator.url() : url;
        final StringBuilder derbyUrl = new StringBuilder();
        String container = null;
        // The first part is the database URL and the rest are attributes. For example,
        // "jdbc:derby:memory:db;create=true;container=cdb$root" gives the URL
        // "jdbc:derby:memory:db;create=true" and the container "CDB$ROOT".
        final String[] parts = source.split(";");
        // split always yields at least one element, even for an empty URL.
        derbyUrl.append(parts[0]);
        for (int i = 1; i < parts.length; i++)
        {
            final String attribute = parts[i];
            final int equals = attribute.indexOf('=');
            final String name = equals == -1 ? attribute : attribute.substring(0, equals);
            // The name is trimmed and matched ignoring case. This attribute is read only here and
            // never reaches Derby.
            if (CONTAINER_ATTRIBUTE.equalsIgnoreCase(name.trim()))
            {
                final String value = equals == -1 ? "" : attribute.substring(equals + 1).trim();
                // An empty value means no container. When the attribute repeats, the last one
                // wins.
                container = value.isEmpty() ? null : value.toUpperCase(Locale.ROOT);
            }
            else if (!attribute.isEmpty())
            {
                // Empty attributes, as from ";;", are dropped.
                derbyUrl.append(';').append(attribute);
            }
        }
        return new OracleEmulatorContainer(derbyUrl.toString(), container);
    }

    /**
     * The container connections start in.
     *
     * @return the container name, or null for a database without containers
     */
    String container()
    {
        return container;
    }

    /**
     * The Derby URL of a container of this database. The root container is this database; a
     * pluggable database is the database {@code <this database>_<container in lower case>}, which
     * must already exist.
     *
     * @param name the container name
     * @return the Derby URL
     * @throws OracleEmulatorException if this database has no containers
     */
    String url(final String name) throws OracleEmulatorException
    {
        Objects.requireNonNull(name);
        // Without a container attribute the database has no containers, so no container can be
        // switched to.
        if (container == null)
        {
            throw OracleEmulatorException.notAContainerDatabase();
        }
        if (Kind.kind(name) == Kind.CDB)
        {
            // The root keeps the URL with its attributes.
            return url;
        }
        // Attributes such as create=true are dropped, so Derby will not create a missing pluggable
        // database. For example, "jdbc:derby:memory:emulator;create=true" with "PDB1" becomes
        // "jdbc:derby:memory:emulator_pdb1".
        final int attributes = url.indexOf(';');
        final String base = attributes == -1 ? url : url.substring(0, attributes);
        return base + "_" + name.toLowerCase(Locale.ROOT);
    }

    /**
     * The Derby URL of the database named by the pool.
     *
     * @return the Derby URL
     */
    String url()
    {
        return url;
    }

    @Override
    public String toString()
    {
        return "OracleEmulatorContainer [url=" + url + ", container=" + container + "]";
    }

    /**
     * The name of the root container of a container database.
     */
    static final String ROOT = "CDB$ROOT";

    private static final String CONTAINER_ATTRIBUTE = "container";

    private final String container;
    private final String url;
}
