// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

/**
 * The counters of a pool at the moment they were taken. Public so that its bean properties can be
 * read by reflection.
 */
public final class JDBCConnectionPoolStatisticsImpl implements JDBCConnectionPoolStatistics
{
    private final int available;

    private final int borrowed;

    private final long closed;

    private final long created;

    private final long cumulativeBorrowed;

    private final long cumulativeReturned;

    private final long failedRequests;

    private final int peak;

    JDBCConnectionPoolStatisticsImpl(final int available, final int borrowed, final int peak, final long created,
            final long closed, final long cumulativeBorrowed, final long cumulativeReturned,
            final long failedRequests)
    {
        this.available = available;
        this.borrowed = borrowed;
        this.peak = peak;
        this.created = created;
        this.closed = closed;
        this.cumulativeBorrowed = cumulativeBorrowed;
        this.cumulativeReturned = cumulativeReturned;
        this.failedRequests = failedRequests;
    }

    @Override
    public int getAvailableConnectionsCount()
    {
        return this.available;
    }

    @Override
    public int getBorrowedConnectionsCount()
    {
        return this.borrowed;
    }

    /**
     * @return the number of physical connections the pool has closed
     */
    public long getConnectionsClosedCount()
    {
        return this.closed;
    }

    /**
     * @return the number of physical connections the pool has made
     */
    public long getConnectionsCreatedCount()
    {
        return this.created;
    }

    /**
     * @return the number of connections handed out since the pool started
     */
    public long getCumulativeConnectionBorrowedCount()
    {
        return this.cumulativeBorrowed;
    }

    /**
     * @return the number of connections returned since the pool started
     */
    public long getCumulativeConnectionReturnedCount()
    {
        return this.cumulativeReturned;
    }

    /**
     * @return the number of connection requests that failed
     */
    public long getFailedConnectionRequestsCount()
    {
        return this.failedRequests;
    }

    /**
     * @return the largest number of connections the pool has held at once
     */
    public int getPeakConnectionsCount()
    {
        return this.peak;
    }

    @Override
    public int getTotalConnectionsCount()
    {
        return this.available + this.borrowed;
    }

    @Override
    public String toString()
    {
        return "available=" + this.available + ", borrowed=" + this.borrowed + ", peak=" + this.peak
                + ", created=" + this.created + ", closed=" + this.closed;
    }
}
