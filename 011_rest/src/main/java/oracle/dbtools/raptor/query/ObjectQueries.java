package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DefaultConnectionIdentifier;

/**
 * The query definitions of an XML element, from which the query suited to a database is chosen.
 * The element holds its SQL in one of two forms:
 *
 * <pre>
 * &lt;statement id="emp"&gt;&lt;sql&gt;select * from emp&lt;/sql&gt;&lt;/statement&gt;
 *
 * &lt;statement&gt;
 *   &lt;query id="new" minversion="12"&gt;&lt;sql&gt;...&lt;/sql&gt;&lt;/query&gt;
 *   &lt;query id="old" maxversion="11.2"&gt;&lt;sql&gt;...&lt;/sql&gt;&lt;/query&gt;
 * &lt;/statement&gt;
 * </pre>
 *
 * A {@code query} applies to databases whose version is within its optional {@code minversion}
 * and {@code maxversion} bounds (both inclusive); the first one that applies is chosen. An element
 * with neither a {@code sql} nor a {@code query} child uses its own text as the SQL.
 */
public class ObjectQueries
{
    public ObjectQueries(Node definition)
    {
        this.queries = parse(definition);
    }

    /**
     * Chooses the query for a database, reading the definition again rather than keeping any
     * earlier choice.
     *
     * @param connection identifies the database
     * @return the first query that applies to the database, or null if none does
     */
    public Query getQueryNoCache(DefaultConnectionIdentifier connection)
    {
        // A missing connection, or a major version of 0 or less, counts as unknown, which matches
        // only definitions without maxversion. Only the major and minor numbers take part, e.g. 12
        // and 2 give version 12.2.
        Version version = connection == null || connection.majorVersion() <= 0 ? null
            : new Version(new int[] {connection.majorVersion(), connection.minorVersion()});
        // Definitions are tried in document order, so when bounds overlap the earlier query wins.
        for (Definition query : queries)
        {
            if (query.appliesTo(version))
            {
                return new Query(query.id, query.sql);
            }
        }
        return null;
    }

    private static List<Definition> parse(Node definition)
    {
        List<Definition> queries = new ArrayList<>();
        // A null element gives no definitions, so getQueryNoCache then always returns null.
        if (definition == null)
        {
            return queries;
        }
        // The element's id is the default for query children that have none.
        String id = attribute(definition, "id");
        boolean hasQueries = false;
        NodeList children = definition.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // Only direct query children count. Comparing local names lets a prefixed query
            // element match too.
            if (child.getNodeType() == Node.ELEMENT_NODE && "query".equals(localName(child)))
            {
                // Set even when the query has no SQL. An element whose query children are all
                // blank gets no definitions and does not fall back to its own text.
                hasQueries = true;
                String sql = sql(child);
                // A blank query is dropped, so it never applies to any version.
                if (sql != null)
                {
                    String queryId = attribute(child, "id");
                    queries.add(new Definition(queryId == null ? id : queryId, sql, version(child, "minversion"),
                        version(child, "maxversion")));
                }
            }
        }
        // The element itself becomes one definition with no bounds, which applies to every
        // version, unknown included.
        if (!hasQueries)
        {
            String sql = sql(definition);
            if (sql != null)
            {
                queries.add(new Definition(id, sql, null, null));
            }
        }
        return queries;
    }

    /**
     * The text of the element's {@code sql} child, or else its own text; null when blank.
     */
    private static String sql(Node node)
    {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // The first sql child wins, and its whole text content counts, including text of
            // elements nested inside it.
            if (child.getNodeType() == Node.ELEMENT_NODE && "sql".equals(localName(child)))
            {
                return text(child);
            }
        }
        // Without an sql child, only direct text and CDATA children are joined. Text inside child
        // elements, such as query elements, is left out.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(child.getNodeValue());
            }
        }
        return blankToNull(text.toString());
    }

    private static String text(Node node)
    {
        return blankToNull(node.getTextContent());
    }

    private static String blankToNull(String text)
    {
        // Trimmed, so the whitespace of the XML layout around the SQL is not part of it.
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    private static String attribute(Node node, String name)
    {
        NamedNodeMap attributes = node.getAttributes();
        // Nodes that are not elements have no attribute map.
        if (attributes == null)
        {
            return null;
        }
        Node attribute = attributes.getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    private static Version version(Node node, String name)
    {
        String text = attribute(node, name);
        // A blank bound counts as no bound.
        return text == null || text.trim().isEmpty() ? null : new Version(text);
    }

    private static String localName(Node node)
    {
        // getLocalName is null for nodes made without namespace awareness, so the prefix is cut
        // from the qualified name instead, e.g. db:query gives query.
        String name = node.getLocalName();
        if (name == null)
        {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0)
            {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    /**
     * One query with its version bounds.
     */
    private static final class Definition
    {
        Definition(String id, String sql, Version minVersion, Version maxVersion)
        {
            this.id = id;
            this.sql = sql;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }

        boolean appliesTo(Version version)
        {
            if (version == null)
            {
                // an unknown database version takes the newest form, the one with no upper bound
                return maxVersion == null;
            }
            // Both bounds are inclusive: a version equal to either bound applies.
            return (minVersion == null || version.compareTo(minVersion) >= 0)
                && (maxVersion == null || version.compareTo(maxVersion) <= 0);
        }

        private final String id;
        private final String sql;
        private final Version minVersion;
        private final Version maxVersion;
    }

    private final List<Definition> queries;
}
