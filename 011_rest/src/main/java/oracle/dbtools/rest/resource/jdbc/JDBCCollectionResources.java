package oracle.dbtools.rest.resource.jdbc;

/**
 * Gives builders of the JSON resources made from JDBC results.
 */
public interface JDBCCollectionResources
{
    /**
     * @return a builder of a resource for the first row of a result set
     */
    JDBCItemResource.Builder item();

    /**
     * @return a builder of a resource for the outbound parameters of a call
     */
    JDBCCallableItemResource.Builder callItem();

    /**
     * @return a builder of a resource for the rows of a result set
     */
    JDBCCollectionResource.Builder collection();
}
