/*
 * Tracks the destruction of one named UCP connection pool. It waits for borrowed connections to
 * drain until a graceful timeout passes, then purges them. A scheduler calls attemptToDestroy
 * repeatedly; it returns false while connections are still borrowed and true once the pool is
 * missing or destroyed, and forceDestroy skips the wait. Both paths end in markCompleted, whose
 * compare-and-set on completed lets only the first completion release the latch and record the
 * borrowed count, so await and status see a single final outcome.
 */
package oracle.dbtools.common.config.db;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;

class DatabasePoolDestroyTask {
	// Fields
	final LongAdder attempts;
	/**
	 * Null until markCompleted sets it, after which it never changes.
	 */
	final AtomicReference<Instant> completed;
	/**
	 * -1 while pending; at completion it holds the borrowed count seen, or Long.MIN_VALUE when no
	 * pool was found, and status() maps it to a DestroyStatus.
	 */
	final AtomicLong connectionsInUse;
	final Instant created;
	final TimeDuration gracefulTimeout;
	final String uniquePoolName;
	// State
	private final transient TimingClock clock;
	/**
	 * Count of one, released by the first markCompleted; await blocks on it and status and
	 * attemptToDestroy read its count.
	 */
	private final CountDownLatch finished;
	// Dependencies
	private final transient Log log;
	private final transient UniversalConnectionPoolManager manager;
	/**
	 * Hands this task to whoever runs it, such as a queue; invoked by submit().
	 */
	private final Function<DatabasePoolDestroyTask,Void> submit;
	// Constructor
	DatabasePoolDestroyTask(final Log log, final TimingClock clock, final UniversalConnectionPoolManager manager,
			final Instant created, final String uniquePoolName, final TimeDuration gracefulTimeout, final Function<DatabasePoolDestroyTask,Void> submit) {
		this.log = log;
		this.clock = clock;
		this.manager = manager;
		this.created = created;
		this.gracefulTimeout = gracefulTimeout;
		this.completed = new AtomicReference<>(null);
		this.attempts = new LongAdder();
		this.uniquePoolName = uniquePoolName;
		this.connectionsInUse = new AtomicLong(-1);
		this.finished = new CountDownLatch(1);
		this.submit = submit;
	}
	
	// Methods
	DatabasePoolDestroyTask submit() {
		try {
			submit.apply(this);
		} catch (final Exception e) {
			// A failing submit function is only logged, and the task is returned anyway.
			log.severe(e);
		}
		return this;
	}
	boolean attemptToDestroy() {
		// A task already completed, for example by forceDestroy, reports true without asking the
		// manager again.
		boolean destroyed = finished.getCount() == 0;
		if (destroyed) {
			return true;
		} 
		final UniversalConnectionPool pool = this.pool(this.uniquePoolName);
		/*
		 * There is no pool, so we are finished here.
		 */
		if (pool == null) {
			// Long.MIN_VALUE is the marker that status() turns into NOT_FOUND.
			return markCompleted(Long.MIN_VALUE);
		} 
		// There is a pool, but is has no active connections, so we can destroy it now.
		final int connectionsInUse = pool.getBorrowedConnectionsCount();
		if (connectionsInUse == 0) {
			// Recording 0 makes status() report GRACEFUL_DESTROY.
			return destroyPool().markCompleted(connectionsInUse);
		}
		// There are active connections, but we cannot wait forever, so if the gracefulTimeout has expired.
		final Instant now = clock.instant();
		// The timeout is measured from the task's creation instant, not from the first attempt.
		final boolean gracefulTimeoutExpired = gracefulTimeout.exceeded(created, now);
		if (gracefulTimeoutExpired) {
			// Borrowed connections are purged before stop and destroy; the recorded count is
			// non-zero, so status() reports FORCED_DESTROY.
			return purgeConnections().destroyPool().markCompleted(connectionsInUse);
		}
		// There are active connections and we are willing to wait, so we should try again later if we can.
		attempts.increment();
		return false;
	}
	DatabasePoolDestroyTask await() throws InterruptedException {
		this.finished.await();
		return this;
	}
	long connectionsInUse() {
		return this.connectionsInUse.get();
	}
	DatabasePoolDestroyTask forceDestroy() {
		final UniversalConnectionPool pool = this.pool(this.uniquePoolName);
		if (pool == null) {
			markCompleted(Long.MIN_VALUE);
		} else {
			final int connectionsInUse = pool.getBorrowedConnectionsCount();
			// The count is read before purging, so a pool with nothing borrowed is still reported
			// as GRACEFUL_DESTROY even when forced.
			purgeConnections().destroyPool().markCompleted(connectionsInUse);
		}
		return this;
	}
	DestroyStatus status() {
		// Pending until the latch is released; after that, 0 means graceful, MIN_VALUE means not
		// found, and any other count means forced.
		if (this.finished.getCount() == 0) {
			long connectionsInUse = this.connectionsInUse.get();
			if (connectionsInUse == 0) {
				return DestroyStatus.GRACEFUL_DESTROY;
			}
			if (connectionsInUse == Long.MIN_VALUE) {
				return DestroyStatus.NOT_FOUND;
			}
			return DestroyStatus.FORCED_DESTROY;
		}
		return DestroyStatus.PENDING;
	}
	// Sub-routines
	private DatabasePoolDestroyTask destroyPool() {
		try {
			// Stop and destroy fail independently: each failure is logged at finest, the next step
			// still runs, and the info line is written regardless.
			manager.stopConnectionPool(this.uniquePoolName);
		} catch (final UniversalConnectionPoolException e) {
			log.finest(e);
		}
		try {
			manager.destroyConnectionPool(this.uniquePoolName);
		} catch (final UniversalConnectionPoolException e) {
			log.finest(e);
		}
		log.info("Destroyed pool : " + this.uniquePoolName);
		return this;
	}
	private boolean exists(final String uniquePoolName) throws UniversalConnectionPoolException {
		final String[] existing = manager.getConnectionPoolNames();
		// Existence means the name appears among the manager's current pool names.
		return Arrays.contains(uniquePoolName, existing);
	}
	private boolean markCompleted(long connectionsInUse) {
		final Instant now = clock.instant();
		// Only the first caller sets the time and releases the latch; later calls change nothing
		// but still return true.
		if (this.completed.compareAndSet(null, now)) {
			this.finished.countDown();
			// Replaces only the -1 pending marker, so the first recorded count is kept.
			this.connectionsInUse.compareAndSet(-1, connectionsInUse);
		}
		return true;
	}
	private UniversalConnectionPool pool(String uniquePoolName) {
		try {
			// A null name, an unknown name or a manager error all yield null, which callers treat
			// as pool not found.
			if (uniquePoolName == null || !exists(uniquePoolName)) {
				return null;
			} else {
				final UniversalConnectionPool pool = manager.getConnectionPool(uniquePoolName);
				return pool;
			}
		} catch (final UniversalConnectionPoolException e) {
			log.finer(e);
			return null;
		}
	}
	private DatabasePoolDestroyTask purgeConnections() {
		try {
			// Existence is rechecked before purging: a failed check is logged as a warning and a
			// failed purge at finest, and in both cases the caller continues with destroyPool.
			if (exists(this.uniquePoolName)) {
				try {
					this.manager.purgeConnectionPool(this.uniquePoolName);
				} catch (final UniversalConnectionPoolException e) {
					this.log.finest(e);
				}
			}
		} catch (final UniversalConnectionPoolException e) {
			this.log.warning(e);
		}
		return this;
	}
	// Value types
	enum DestroyStatus { FORCED_DESTROY, GRACEFUL_DESTROY, NOT_FOUND, PENDING }
}
