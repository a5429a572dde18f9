package oracle.dbtools.rest.resource.objects.jdbc;

/**
 * The kind of database object a REST enabled object resource is built on; the names are those
 * stored in the enabled objects metadata.
 */
public enum JDBCObjectType
{
    /** A stored function. */
    FUNCTION,
    /** A package of procedures and functions. */
    PACKAGE,
    /** A stored procedure. */
    PROCEDURE,
    /** A table. */
    TABLE,
    /** A view. */
    VIEW;
}
