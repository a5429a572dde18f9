/*
 * Wraps one row of the services listing together with the route pattern resolved for its template.
 * Each JDBCChosenResource accessor reads the matching field of the row directly. The editable flag
 * is fixed once, when the object is constructed.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * {@link JDBCChosenResource} made from a row of the services listing.
 */
class JDBCChosenResourceImpl implements JDBCChosenResource
{
    JDBCChosenResourceImpl(ServiceRow row, RoutePattern pattern, Boolean editable)
    {
        this.row = row;
        this.pattern = pattern;
        // A null editable flag counts as false, so a template whose editability is unknown is
        // treated as read-only.
        this.editable = Boolean.TRUE.equals(editable);
    }

    @Override
    public Number id()
    {
        return row.handlerId;
    }

    @Override
    public Number moduleId()
    {
        return row.moduleId;
    }

    @Override
    public String method()
    {
        return row.method;
    }

    @Override
    public RoutePattern pattern()
    {
        return pattern;
    }

    @Override
    public PaginationMetadata pagination()
    {
        return row.pagination;
    }

    @Override
    public boolean editable()
    {
        return editable;
    }

    @Override
    public String sourceType()
    {
        return row.sourceType;
    }

    @Override
    public String sourceHead()
    {
        return row.sourceHead;
    }

    @Override
    public String toString()
    {
        // The row is printed through its own toString, so the text shown here depends on
        // ServiceRow.
        return "JDBCChosenResource [" + row + ", pattern=" + pattern + ", editable=" + editable + "]";
    }

    private final boolean editable;
    private final RoutePattern pattern;
    private final ServiceRow row;
}
