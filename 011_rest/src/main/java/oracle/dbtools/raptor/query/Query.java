package oracle.dbtools.raptor.query;

/**
 * One SQL query of a query definition, with its id.
 */
public final class Query
{
    /**
     * Values are kept as given, without checks. ObjectQueries passes a null id when neither the
     * query nor its element has one.
     */
    public Query(String id, String sql)
    {
        this.id = id;
        this.sql = sql;
    }

    /**
     * @return the id of the query, or null if it has none
     */
    public String getID()
    {
        return id;
    }

    /**
     * @return the SQL text
     */
    public String getSql()
    {
        return sql;
    }

    @Override
    public String toString()
    {
        return "Query [id=" + id + ", sql=" + sql + "]";
    }

    private final String id;
    private final String sql;
}
