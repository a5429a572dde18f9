package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.timing.TimingPoint;

/**
 * The points of the database defined REST services whose execution time is measured.
 */
public final class JDBCTimingPoints
{
    /**
     * Holds constants only, so it is never instantiated.
     */
    private JDBCTimingPoints()
    {
    }

    /**
     * Loading the metadata of an enabled database object (its columns or its arguments).
     */
    public static final TimingPoint OBJECT_METADATA = new TimingPoint(TimingPoint.FINE_TIMING, "object metadata");
}
