/*
 * Runs a background scheduled service that drains a queue of pool destroy tasks, one task per
 * tick, and puts any task that still has borrowed connections back at the tail. Callers get a task
 * from destroyPoolTask and enqueue it by calling its submit method. Queued tasks make progress
 * only after startup has started the service. shutdown stops the service, then force-destroys
 * every still-queued task and every pool the manager still lists.
 */
package oracle.dbtools.common.config.db;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ServiceManager;

import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.inject.Inject;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;

@Provides({DatabasePoolDestroyer.class,Lifecycle.class})
public class DatabasePoolDestroyer implements Lifecycle {
	// Periodically takes a queued pool and attempts to destroy it, re-queuing it if it is not yet destroyed.
	class DatabasePoolDestroyService extends AbstractScheduledService {
		@Override
		protected void runOneIteration() throws Exception {
			// Only the head task is tried per tick, so with the default 1500 ms rate and three
			// queued tasks each one is attempted about every 4.5 seconds.
			final DatabasePoolDestroyTask poolToBeDestroyed = DatabasePoolDestroyer.this.poolsToBeDestroyed.poll();
			if (poolToBeDestroyed != null) {
				final boolean destroyed = poolToBeDestroyed.attemptToDestroy();
				if (destroyed) {
					reportPoolDestroyed(poolToBeDestroyed);
				} else {
					// Re-added at the tail, so other queued tasks get their turn before this one
					// is retried.
					DatabasePoolDestroyer.this.poolsToBeDestroyed.add(poolToBeDestroyed);
				}
			}
		}
		@Override
		protected Scheduler scheduler() {
			// Starts immediately, then repeats at destroyFrequency.
			return Scheduler.newFixedRateSchedule(0, destroyFrequency.duration(), destroyFrequency.unit());
		}
	}

	private final ConcurrentLinkedQueue<DatabasePoolDestroyTask> poolsToBeDestroyed;
	private final ServiceManager serviceManager;
	private final TimeDuration shutdownTimeout;
	private final TimeDuration startupTimeout;
	private final TimingClock clock;
	private final TimeDuration destroyFrequency;
	private final Log log;
	private final UniversalConnectionPoolManager manager;

	// Defaults used by the injected constructor.
	private static final TimeDuration DESTROY_FREQUENCY_DEFAULT = new TimeDuration(1500,TimeUnit.MILLISECONDS);
	private static final TimeDuration SHUTDOWN_TIMEOUT_DEFAULT = new TimeDuration(5,TimeUnit.SECONDS);
	private static final TimeDuration STARTUP_TIMEOUT_DEFAULT = new TimeDuration(5,TimeUnit.SECONDS);

	@Inject
	public DatabasePoolDestroyer(final Log log, final TimingClock clock, final UniversalConnectionPoolManager manager) {
		this(log,clock,manager,STARTUP_TIMEOUT_DEFAULT,SHUTDOWN_TIMEOUT_DEFAULT, DESTROY_FREQUENCY_DEFAULT);
	}

	DatabasePoolDestroyer(final Log log, final TimingClock clock, final UniversalConnectionPoolManager manager,
			final TimeDuration startupTimeout, final TimeDuration shutdownTimeout, final TimeDuration destroyFrequency) {
		this.log = log;
		this.clock = clock;
		this.manager = manager;
		this.poolsToBeDestroyed = new ConcurrentLinkedQueue<>();
		final DatabasePoolDestroyService destroyService = new DatabasePoolDestroyService();
		// The single destroy service is run and stopped through this manager.
		this.serviceManager = new ServiceManager(Iterables.iterable(destroyService));
		this.startupTimeout = startupTimeout;
		this.shutdownTimeout = shutdownTimeout;
		this.destroyFrequency = destroyFrequency;
		
	}

	DatabasePoolDestroyTask destroyPoolTask(String uniquePoolName, final TimeDuration gracefulTimeout) {
		final Instant now = clock.instant();
		// The task's graceful timeout counts from this instant, but the task is queued only when
		// its submit() is called.
		final DatabasePoolDestroyTask task = new DatabasePoolDestroyTask(log, clock, manager, now, uniquePoolName, gracefulTimeout, new Function<DatabasePoolDestroyTask, Void>() {
			@Override
			public Void apply(DatabasePoolDestroyTask t) {
				DatabasePoolDestroyer.this.poolsToBeDestroyed.add(t);
				return null;
			}
		});
		return task;
	}
	@Override
	public void shutdown() {
		try {
			// The wait is bounded; on timeout it is logged at fine and cleanup continues even if
			// the service is still running.
			serviceManager.stopAsync().awaitStopped(this.shutdownTimeout.duration(), shutdownTimeout.unit());
		} catch (TimeoutException e) {
			log.fine(e);
		}
		String[] poolNames;
		try {
			DatabasePoolDestroyTask queued;
			// Pending tasks are force-destroyed instead of being given more time.
			while ((queued = poolsToBeDestroyed.poll()) != null) {
				queued.forceDestroy();
			}
			poolNames = manager.getConnectionPoolNames();
			for (String poolName : poolNames) {
				// A null graceful timeout is passed because forceDestroy never reads it. A failure
				// listing pool names is logged at fine and ends the loop.
				destroyPoolTask(poolName, null).forceDestroy();
			}
		} catch (UniversalConnectionPoolException e) {
			log.fine(e);
		}
	}
	@Override
	public void startup() {
		try {
			// A startup timeout is only logged as a warning, and startup returns without the
			// service being confirmed healthy.
			serviceManager.startAsync().awaitHealthy(startupTimeout.duration(),startupTimeout.unit());
		} catch (TimeoutException e) {
			log.warning(e);
		}
	}
	protected void reportPoolDestroyed(DatabasePoolDestroyTask task) {
		// The completed time is the instant markCompleted recorded.
		log.info("Destroyed pool: " + task.uniquePoolName + " task created: " + task.created + ", task completed: " + task.completed.get());
	}
}
