// Stand-in for the vendor's connection pool: the pool behind a pool data source, not a vendor type.
package oracle.ucp.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;

/**
 * The pool of a {@link PoolDataSourceImpl}. It reads the data source's settings as it goes, so
 * changed sizes and timeouts apply to the next request. Connections are kept per account (the
 * default account, or a user and password given with the request); the most recently returned idle
 * connection is reused first. Timeouts are checked whenever a connection is asked for or returned.
 */
final class JDBCConnectionPool implements UniversalConnectionPool
{
    /**
     * Error code of the pool's failure when every connection is in use and none came back in time.
     */
    static final int ALL_CONNECTIONS_IN_USE = 45064;

    /**
     * Error code of the SQL exception reporting that no connection could be had from the pool.
     */
    static final int RETRIEVE_CONNECTION_ERROR = 29;

    private static final int MAX_ATTEMPTS = 3;

    private final List<PooledConnection> all = new ArrayList<>();

    private final Condition changed;

    private long closedCount;

    private long createdCount;

    private long cumulativeBorrowed;

    private long cumulativeReturned;

    private volatile PhysicalConnectionFactory factory;

    private long failedRequests;

    private final Deque<PooledConnection> idle = new ArrayDeque<>();

    private final ReentrantLock lock = new ReentrantLock();

    private final String name;

    private int peak;

    private boolean started;

    private int pending;

    private final PoolDataSourceImpl settings;

    private UniversalConnectionPoolLifeCycleState state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED;

    JDBCConnectionPool(final PoolDataSourceImpl settings, final String name)
    {
        this.settings = settings;
        this.name = name;
        this.changed = this.lock.newCondition();
    }

    /**
     * @return the number of idle connections
     */
    public int getAvailableConnectionsCount()
    {
        this.lock.lock();
        try
        {
            return this.idle.size();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    @Override
    public int getBorrowedConnectionsCount()
    {
        this.lock.lock();
        try
        {
            return this.all.size() - this.idle.size();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    @Override
    public UniversalConnectionPoolLifeCycleState getLifeCycleState()
    {
        this.lock.lock();
        try
        {
            return this.state;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public void purge()
    {
        final List<PooledConnection> closing;
        this.lock.lock();
        try
        {
            closing = new ArrayList<>(this.all);
            this.all.clear();
            this.idle.clear();
            this.closedCount += closing.size();
            this.changed.signalAll();
        }
        finally
        {
            this.lock.unlock();
        }
        close(closing);
    }

    @Override
    public void start() throws UniversalConnectionPoolException
    {
        this.lock.lock();
        try
        {
            if (this.state == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING)
            {
                return;
            }
            this.state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING;
        }
        finally
        {
            this.lock.unlock();
        }
        final List<PooledConnection> initial = new ArrayList<>();
        try
        {
            final PhysicalConnectionFactory created = PhysicalConnectionFactory.create(this.settings);
            final int initialSize = Math.min(this.settings.getInitialPoolSize(), this.settings.getMaxPoolSize());
            for (int i = 0; i < initialSize; i++)
            {
                initial.add(this.connect(created, null, null, key(null, null)));
            }
            this.lock.lock();
            try
            {
                this.factory = created;
                for (final PooledConnection pc : initial)
                {
                    this.all.add(pc);
                    this.idle.addLast(pc);
                }
                this.createdCount += initial.size();
                this.peak = Math.max(this.peak, this.all.size());
                this.state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING;
                this.started = true;
                this.changed.signalAll();
            }
            finally
            {
                this.lock.unlock();
            }
        }
        catch (final SQLException e)
        {
            close(initial);
            this.lock.lock();
            try
            {
                this.state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_FAILED;
            }
            finally
            {
                this.lock.unlock();
            }
            throw new UniversalConnectionPoolException(e.getErrorCode(),
                    "Cannot start the connection pool " + this.name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void stop()
    {
        final List<PooledConnection> closing;
        this.lock.lock();
        try
        {
            this.state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPING;
            closing = new ArrayList<>(this.idle);
            this.all.removeAll(closing);
            this.idle.clear();
            this.closedCount += closing.size();
            this.state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED;
            this.changed.signalAll();
        }
        finally
        {
            this.lock.unlock();
        }
        close(closing);
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    /**
     * Hands out a connection.
     * @param user the account, or null for the default account
     * @param password the password of that account
     * @param labels the labels asked for, or null
     * @return the caller's handle on the connection
     * @throws SQLException if no connection can be had; its cause is the pool's failure
     */
    Connection borrow(final String user, final String password, final Properties labels) throws SQLException
    {
        final Properties requested = new Properties();
        if (labels != null)
        {
            requested.putAll(labels);
        }
        final String key = key(user, password);
        final long deadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(Math.max(0, this.settings.getConnectionWaitTimeout()));
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++)
        {
            PooledConnection pc = this.lease(key, requested, deadline);
            if (pc == null)
            {
                pc = this.create(user, password, key);
            }
            else if (!this.validateOnBorrow(pc))
            {
                this.discard(pc);
                continue;
            }
            final Connection handle = pc.open();
            final ConnectionLabelingCallback callback = this.settings.labelingCallback();
            if (callback != null && !requested.equals(pc.labels()))
            {
                final boolean configured;
                try
                {
                    configured = callback.configure(copy(requested), handle);
                }
                catch (final RuntimeException e)
                {
                    closeQuietly(handle);
                    throw e;
                }
                if (!configured)
                {
                    closeQuietly(handle);
                    continue;
                }
            }
            this.lock.lock();
            try
            {
                this.cumulativeBorrowed++;
            }
            finally
            {
                this.lock.unlock();
            }
            return handle;
        }
        throw this.failure(0, "No usable connection of the pool " + this.name + " could be set up for the labels: "
                + requested, null);
    }

    /**
     * @return true until the pool has once started
     */
    boolean neverStarted()
    {
        this.lock.lock();
        try
        {
            return !this.started;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Applies the pool's query timeout to a statement made through one of its connections.
     * @param stmt the statement
     * @throws SQLException if the timeout cannot be set
     */
    void configure(final Statement stmt) throws SQLException
    {
        final int timeout = this.settings.getQueryTimeout();
        if (timeout > 0)
        {
            stmt.setQueryTimeout(timeout);
        }
    }

    /**
     * Takes a connection back from its caller.
     * @param pc the connection
     */
    void giveBack(final PooledConnection pc)
    {
        boolean discard;
        this.lock.lock();
        try
        {
            this.cumulativeReturned++;
            if (!this.all.contains(pc))
            {
                // purged or taken back while borrowed: already closed
                return;
            }
            pc.borrowed = false;
            pc.returnedNanos = System.nanoTime();
            final long now = pc.returnedNanos;
            final int maxReuseCount = this.settings.getMaxConnectionReuseCount();
            final long maxReuseTime = this.settings.getMaxConnectionReuseTime();
            discard = pc.isInvalid() || this.state != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING
                    || maxReuseCount > 0 && pc.borrowCount >= maxReuseCount
                    || maxReuseTime > 0 && now - pc.createdNanos >= TimeUnit.SECONDS.toNanos(maxReuseTime);
            if (discard)
            {
                this.all.remove(pc);
                this.closedCount++;
            }
            else
            {
                this.idle.addFirst(pc);
            }
            this.changed.signalAll();
        }
        finally
        {
            this.lock.unlock();
        }
        if (!discard)
        {
            discard = isClosed(pc);
            if (discard)
            {
                this.discardIdle(pc);
            }
        }
        if (discard)
        {
            pc.closePhysical();
        }
        this.houseKeeping();
    }

    /**
     * @param pc a connection
     * @return true if its database session answers the pool's validation
     */
    boolean isUsable(final PooledConnection pc)
    {
        try
        {
            final String sql = this.settings.getSQLForValidateConnection();
            if (sql != null && !sql.trim().isEmpty())
            {
                try (Statement stmt = pc.physical.createStatement())
                {
                    stmt.setQueryTimeout(Math.max(0, this.settings.getConnectionValidationTimeout()));
                    stmt.execute(sql);
                }
                return true;
            }
            return pc.physical.isValid(Math.max(0, this.settings.getConnectionValidationTimeout()));
        }
        catch (final SQLException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * @return the pool's counters now
     */
    JDBCConnectionPoolStatistics statistics()
    {
        this.lock.lock();
        try
        {
            return new JDBCConnectionPoolStatisticsImpl(this.idle.size(), this.all.size() - this.idle.size(), this.peak,
                    this.createdCount, this.closedCount, this.cumulativeBorrowed, this.cumulativeReturned,
                    this.failedRequests);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private PooledConnection connect(final PhysicalConnectionFactory connections, final String user,
            final String password, final String key) throws SQLException
    {
        final Connection physical = connections.connect(user, password);
        final ConnectionInitializationCallback initialization = this.settings.getConnectionInitializationCallback();
        if (initialization != null)
        {
            try
            {
                initialization.initialize(physical);
            }
            catch (final SQLException | RuntimeException e)
            {
                closeQuietly(physical);
                throw e;
            }
        }
        return new PooledConnection(this, physical, key);
    }

    private PooledConnection create(final String user, final String password, final String key) throws SQLException
    {
        final PooledConnection pc;
        try
        {
            pc = this.connect(this.factory, user, password, key);
        }
        catch (final SQLException e)
        {
            this.lock.lock();
            try
            {
                this.pending--;
                this.failedRequests++;
                this.changed.signalAll();
            }
            finally
            {
                this.lock.unlock();
            }
            throw this.failure(e.getErrorCode(), "Cannot get a connection from the pool " + this.name + ": "
                    + e.getMessage(), e);
        }
        catch (final RuntimeException e)
        {
            this.lock.lock();
            try
            {
                this.pending--;
                this.changed.signalAll();
            }
            finally
            {
                this.lock.unlock();
            }
            throw e;
        }
        this.lock.lock();
        try
        {
            this.pending--;
            if (this.state != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING)
            {
                pc.closePhysical();
                throw this.notRunning();
            }
            this.all.add(pc);
            this.createdCount++;
            this.peak = Math.max(this.peak, this.all.size());
            pc.borrowed = true;
            pc.borrowCount = 1;
            pc.borrowedNanos = System.nanoTime();
            pc.lastActivityNanos = pc.borrowedNanos;
            return pc;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private void discard(final PooledConnection pc)
    {
        this.lock.lock();
        try
        {
            if (this.all.remove(pc))
            {
                this.closedCount++;
            }
            this.changed.signalAll();
        }
        finally
        {
            this.lock.unlock();
        }
        pc.closePhysical();
    }

    private void discardIdle(final PooledConnection pc)
    {
        this.lock.lock();
        try
        {
            this.idle.remove(pc);
            if (this.all.remove(pc))
            {
                this.closedCount++;
            }
            this.changed.signalAll();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private SQLException failure(final int errorCode, final String message, final Throwable cause)
    {
        final UniversalConnectionPoolException ucpe = new UniversalConnectionPoolException(errorCode, message, cause);
        final String sqlState = cause instanceof SQLException ? ((SQLException) cause).getSQLState() : null;
        return new SQLException(message, sqlState, errorCode, ucpe);
    }

    /**
     * Must hold the lock. Closes idle connections past the inactivity timeout (down to the minimum
     * size) and takes back borrowed connections past the time-to-live or abandoned timeouts.
     * @return the connections to close once the lock is released
     */
    private List<PooledConnection> expired()
    {
        final List<PooledConnection> expired = new ArrayList<>();
        final long now = System.nanoTime();
        final int inactive = this.settings.getInactiveConnectionTimeout();
        if (inactive > 0)
        {
            final long limit = TimeUnit.SECONDS.toNanos(inactive);
            final Iterator<PooledConnection> oldestFirst = this.idle.descendingIterator();
            while (oldestFirst.hasNext() && this.all.size() > this.settings.getMinPoolSize())
            {
                final PooledConnection pc = oldestFirst.next();
                if (now - pc.returnedNanos >= limit)
                {
                    oldestFirst.remove();
                    this.all.remove(pc);
                    expired.add(pc);
                }
            }
        }
        final int timeToLive = this.settings.getTimeToLiveConnectionTimeout();
        final int abandoned = this.settings.getAbandonedConnectionTimeout();
        if (timeToLive > 0 || abandoned > 0)
        {
            final Iterator<PooledConnection> connections = this.all.iterator();
            while (connections.hasNext())
            {
                final PooledConnection pc = connections.next();
                if (pc.borrowed && (timeToLive > 0 && now - pc.borrowedNanos >= TimeUnit.SECONDS.toNanos(timeToLive)
                        || abandoned > 0 && now - pc.lastActivityNanos >= TimeUnit.SECONDS.toNanos(abandoned)))
                {
                    connections.remove();
                    expired.add(pc);
                }
            }
        }
        this.closedCount += expired.size();
        if (!expired.isEmpty())
        {
            this.changed.signalAll();
        }
        return expired;
    }

    /**
     * Expired connections are looked for only here (after each return) and inside lease (on each
     * request), with no background thread, so an idle pool keeps connections past their timeouts
     * until its next request or return. The vendor's pool instead runs these checks on a timer,
     * every timeout check interval.
     */
    private void houseKeeping()
    {
        final List<PooledConnection> expired;
        this.lock.lock();
        try
        {
            expired = this.expired();
        }
        finally
        {
            this.lock.unlock();
        }
        close(expired);
    }

    /**
     * Picks an idle connection for a request, or reserves room for a new one (then returns null), or
     * waits for a connection to come back.
     */
    private PooledConnection lease(final String key, final Properties requested, final long deadline)
            throws SQLException
    {
        final List<PooledConnection> closing = new ArrayList<>();
        this.lock.lock();
        try
        {
            while (true)
            {
                if (this.state != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING)
                {
                    throw this.notRunning();
                }
                closing.addAll(this.expired());
                final boolean room = this.all.size() + this.pending < this.settings.getMaxPoolSize();
                PooledConnection chosen = this.select(key, requested, room);
                if (chosen == null && room)
                {
                    this.pending++;
                    return null;
                }
                if (chosen == null && !this.idle.isEmpty())
                {
                    // Full, and no idle connection of this account: make room by closing the
                    // least recently used idle connection of another account.
                    final PooledConnection other = this.idle.pollLast();
                    this.all.remove(other);
                    this.closedCount++;
                    closing.add(other);
                    this.pending++;
                    return null;
                }
                if (chosen != null)
                {
                    this.idle.remove(chosen);
                    chosen.borrowed = true;
                    chosen.borrowCount++;
                    chosen.borrowedNanos = System.nanoTime();
                    chosen.lastActivityNanos = chosen.borrowedNanos;
                    return chosen;
                }
                final long remaining = deadline - System.nanoTime();
                if (remaining <= 0)
                {
                    this.failedRequests++;
                    final UniversalConnectionPoolException ucpe = new UniversalConnectionPoolException(
                            ALL_CONNECTIONS_IN_USE, "All connections in the connection pool " + this.name
                                    + " are in use");
                    throw new SQLException("Cannot get a connection from the pool " + this.name + ": "
                            + ucpe.getMessage(), null, RETRIEVE_CONNECTION_ERROR, ucpe);
                }
                try
                {
                    this.changed.awaitNanos(remaining);
                }
                catch (final InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw this.failure(0, "Interrupted while waiting for a connection of the pool " + this.name, e);
                }
            }
        }
        finally
        {
            this.lock.unlock();
            close(closing);
        }
    }

    private SQLException notRunning()
    {
        return this.failure(0, "The connection pool " + this.name + " is not running: " + this.state, null);
    }

    /**
     * Must hold the lock. Chooses among the idle connections of the account: one whose labels match
     * exactly; else, with a labeling callback, the cheapest to relabel unless a new connection is
     * cheaper; else, when there is room, none (a new one is made); else any.
     */
    private PooledConnection select(final String key, final Properties requested, final boolean room)
    {
        final ConnectionLabelingCallback callback = this.settings.labelingCallback();
        PooledConnection any = null;
        PooledConnection cheapest = null;
        int cheapestCost = Integer.MAX_VALUE;
        for (final PooledConnection pc : this.idle)
        {
            if (!pc.key.equals(key))
            {
                continue;
            }
            final Properties current = pc.labels();
            if (current.equals(requested))
            {
                return pc;
            }
            if (any == null)
            {
                any = pc;
            }
            if (callback != null && !requested.isEmpty())
            {
                final int cost = callback.cost(copy(requested), current);
                if (cost < cheapestCost)
                {
                    cheapest = pc;
                    cheapestCost = cost;
                }
            }
        }
        if (cheapest != null && (cheapestCost < this.settings.getConnectionLabelingHighCost() || !room))
        {
            return cheapest;
        }
        return room ? null : any;
    }

    private boolean validateOnBorrow(final PooledConnection pc)
    {
        if (!this.settings.getValidateConnectionOnBorrow())
        {
            return !isClosed(pc);
        }
        final int trust = this.settings.getSecondsToTrustIdleConnection();
        if (trust > 0 && System.nanoTime() - pc.returnedNanos < TimeUnit.SECONDS.toNanos(trust))
        {
            return !isClosed(pc);
        }
        return this.isUsable(pc);
    }

    private static void close(final List<PooledConnection> connections)
    {
        for (final PooledConnection pc : connections)
        {
            pc.closePhysical();
        }
    }

    private static void closeQuietly(final Connection conn)
    {
        try
        {
            conn.close();
        }
        catch (final SQLException | RuntimeException e)
        {
            // discarded either way
        }
    }

    private static Properties copy(final Properties properties)
    {
        final Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    private static boolean isClosed(final PooledConnection pc)
    {
        try
        {
            return pc.physical.isClosed();
        }
        catch (final SQLException | RuntimeException e)
        {
            return true;
        }
    }

    /**
     * @return the key of an account: empty for the default account, else the user with a digest of
     *         the password, so that a request with another password never gets that user's
     *         connections
     */
    private static String key(final String user, final String password)
    {
        if (user == null)
        {
            return "";
        }
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            return user + "/" + Base64.getEncoder().encodeToString(hash);
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
