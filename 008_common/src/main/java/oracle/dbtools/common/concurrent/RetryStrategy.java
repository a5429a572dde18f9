/*
 * Runs a task repeatedly until it succeeds or a per-run RetryContext decides to stop, then
 * rethrows the error that context reports. The strategy holds only immutable settings: retry
 * count, back-off and maximum interval in milliseconds, jitter source, a selector for retryable
 * exceptions, and a log. Each execute call gets a fresh context from start, so no retry state
 * carries over between calls. Builder creates strategies, and modify seeds a builder from an
 * existing one.
 */
package oracle.dbtools.common.concurrent;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

public final class RetryStrategy {

	private static final Log DEFAULT_LOG = GlobalLog.getInstance();
	private static final long DEFAULT_BACK_OFF_INTERVAL = 0;
	private static final int DEFAULT_RETRY_COUNT = 0;
	private static final Selector<Throwable> DEFAULT_EXCEPTION_SELECTOR = new AllExceptionsAreRetryable();

	public RetryStrategy(final Log log, final int retryCount, final long backOffInterval, final long maximumInterval, final RandomNumberGenerator jitterSource, final Selector<Throwable> retryableExceptions) {
		this.log = log;
		this.retryCount = retryCount;
		this.backOffInterval = backOffInterval;
		this.maximumInterval = maximumInterval;
		this.jitterSource = jitterSource;
		this.retryableExceptions = retryableExceptions;
	}

	public <V> V execute(final Callable<V> task) throws Exception {
		final RetryContext retries = start();
		for (;;) {
			// Each try, including the first, is reported to the context before the task runs.
			retries.attempt();
			try {
				final V computed = task.call();
				retries.succeeded();
				return computed;
			} catch (final Exception error) {
				// Stops when errorRaised reports true for this error or retry returns false; the
				// exception thrown is whatever the context's lastError returns.
				if (retries.errorRaised(error) || !retries.retry()) {
					throw retries.lastError();
				}
				//retry
			}
		}
	}

	public Builder modify() {
		return new Builder(this);
	}

	RetryContext start() {
		return new RetryContext(log, retryCount, backOffInterval, maximumInterval, jitterSource, retryableExceptions);
	}

	private final long backOffInterval;
	private final RandomNumberGenerator jitterSource;

	private final Log log;

	private final long maximumInterval;
	private final Selector<Throwable> retryableExceptions;
	private final int retryCount;

	public static class AllExceptionsAreRetryable implements Selector<Throwable> {

		@Override
		public Boolean apply(final Throwable x) {
			// Every throwable counts as retryable; this is the default selector.
			return Boolean.TRUE;
		}

	}

	public static final class Builder {

		public Builder() {

		}

		/**
		 * Copies the already-resolved maximumInterval, so changing only the back-off on a derived
		 * builder keeps the old maximum instead of recomputing ten times the new back-off.
		 */
		public Builder(final RetryStrategy existing) {
			this();
			backOffInterval = existing.backOffInterval;
			jitterSource = existing.jitterSource;
			maximumInterval = existing.maximumInterval;
			retryableExceptions = existing.retryableExceptions;
			retryCount = existing.retryCount;
			log = existing.log;
		}

		public Builder backOffInterval(final TimeDuration backOffInterval) {
			this.backOffInterval = toMilliseconds(backOffInterval);
			return this;
		}

		public RetryStrategy build() {
			// A non-positive maximum means unset and becomes ten times the back-off: a back-off of
			// 200 ms gives a 2000 ms cap, and with the default back-off of 0 the cap is 0.
			final long maximumInterval = this.maximumInterval <= 0 ? backOffInterval * 10 : this.maximumInterval;
			return new RetryStrategy(log, retryCount, backOffInterval, maximumInterval, jitterSource, retryableExceptions);
		}

		public Builder jitterSource(final RandomNumberGenerator jitterSource) {
			this.jitterSource = jitterSource;
			return this;
		}

		public Builder log(final Log log) {
			this.log = log;
			return this;
		}

		public Builder maximumInterval(final TimeDuration maximumInterval) {
			final TimeDuration duration = maximumInterval;
			this.maximumInterval = toMilliseconds(duration);
			return this;
		}

		public Builder retryableExceptions(final Selector<Throwable> retryableExceptions) {
			this.retryableExceptions = retryableExceptions;
			return this;
		}

		public Builder retryCount(final int retryCount) {
			this.retryCount = retryCount;
			return this;
		}

		long toMilliseconds(final TimeDuration duration) {
			// TimeUnit.convert truncates, e.g. 1500 microseconds become 1 ms, and an overflowing
			// value saturates at Long.MAX_VALUE.
			return TimeUnit.MILLISECONDS.convert(duration.duration(), duration.unit());
		}

		private long backOffInterval = DEFAULT_BACK_OFF_INTERVAL;
		private RandomNumberGenerator jitterSource = new SecureRandomGenerator();
		private Log log = DEFAULT_LOG;
		private long maximumInterval = -1;
		private Selector<Throwable> retryableExceptions = DEFAULT_EXCEPTION_SELECTOR;
		private int retryCount = DEFAULT_RETRY_COUNT;

	}

	public interface RandomNumberGenerator {
		/**
		 * Generates a random integer in the range [0,n).
		 */
		long next(long n);
	}

	private static final class SecureRandomGenerator implements RandomNumberGenerator {

		public SecureRandomGenerator() {
			super();
		}

		@Override
		public long next(final long n) {
			// Produces a uniform value in [0, n); n of zero or less throws
			// IllegalArgumentException.
			if (n > 0) {
				long bits, val;
				final byte[] byteArray = new byte[8];
				do {
					rng.nextBytes(byteArray);
					bits = 0;
					for (final byte b : byteArray) {
						// Packs the eight random bytes big-endian into one long.
						bits = (bits << 8) | ((b) & 0xFF);
					}
					// Clearing the sign bit leaves a value in [0, 2^63 - 1], so the remainder is
					// never negative.
					bits &= 0X7FFFFFFFFFFFFFFFL;
					val = bits % n;
				} while (bits - val + (n - 1) < 0L);
				return val;
			}
			throw new IllegalArgumentException();
		}

		private final SecureRandom rng = new SecureRandom();
	}
}
