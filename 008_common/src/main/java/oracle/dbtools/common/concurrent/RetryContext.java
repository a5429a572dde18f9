package oracle.dbtools.common.concurrent;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The state of one run of a {@link RetryStrategy}: how many attempts were made, the last error,
 * and the wait before the next attempt. The wait doubles with each retry, up to the maximum
 * interval, and a random part of it is left out (jitter) so that clients retrying together spread
 * out.
 */
final class RetryContext
{
    RetryContext(final Log log, final int retryCount, final long backOffInterval, final long maximumInterval,
            final RetryStrategy.RandomNumberGenerator jitterSource, final Selector<Throwable> retryableExceptions)
    {
        this.log = log;
        this.retryCount = retryCount;
        this.backOffInterval = backOffInterval;
        this.maximumInterval = maximumInterval;
        this.jitterSource = jitterSource;
        this.retryableExceptions = retryableExceptions;
    }

    /**
     * Counts the start of an attempt.
     */
    void attempt()
    {
        attempts++;
    }

    /**
     * Records the error of the attempt.
     *
     * @return true when the error may not be retried, so the run must stop
     */
    boolean errorRaised(final Exception error)
    {
        lastError = error;
        // With no selector, every error may be retried. A selector that answers null or false
        // stops the run.
        final boolean retryable = retryableExceptions == null || Boolean.TRUE.equals(retryableExceptions.apply(error));
        if (log != null)
        {
            log.fine("Attempt " + attempts + " failed" + (retryable ? ", the error may be retried: " : ": ")
                    + error);
        }
        return !retryable;
    }

    /**
     * The error of the latest attempt.
     */
    Exception lastError()
    {
        return lastError;
    }

    /**
     * Whether another attempt may be made; waits the back-off time first.
     *
     * @return false when the retries are used up or the wait is interrupted
     */
    boolean retry()
    {
        // retryCount counts retries after the first attempt. With retryCount 3, attempts 1 to 3
        // may retry, and the run ends after attempt 4.
        if (attempts > retryCount)
        {
            return false;
        }
        final long delay = delay();
        if (delay > 0)
        {
            try
            {
                TimeUnit.MILLISECONDS.sleep(delay);
            }
            catch (final InterruptedException e)
            {
                // The interrupt flag is restored for the caller, and no further attempt is made.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Notes that the latest attempt succeeded.
     */
    void succeeded()
    {
        // Logs only when earlier attempts failed.
        if (attempts > 1 && log != null)
        {
            log.fine("Attempt " + attempts + " succeeded");
        }
    }

    /**
     * The back-off interval doubled for each earlier retry, at most the maximum interval, less a
     * random part of up to half of it.
     */
    private long delay()
    {
        // A back-off of zero or less means retrying at once with no jitter.
        if (backOffInterval <= 0)
        {
            return 0;
        }
        long delay = backOffInterval;
        // Example: with back-off 100 and maximum 1000, attempt 2 waits 200, attempt 3 waits 400,
        // attempt 4 waits 800, and attempt 5 doubles to 1600, which is capped to 1000. With a
        // maximum of zero or less, the loop never runs, so every wait is the plain back-off.
        for (int i = 1; i < attempts && delay < maximumInterval; i++)
        {
            delay *= 2;
        }
        if (maximumInterval > 0)
        {
            delay = Math.min(delay, maximumInterval);
        }
        final long half = delay / 2;
        // The value from jitterSource.next(half) is subtracted. A wait of 1 has half 0 and gets no
        // jitter.
        if (half > 0 && jitterSource != null)
        {
            delay -= jitterSource.next(half);
        }
        return delay;
    }

    private int attempts;
    private final long backOffInterval;
    private final RetryStrategy.RandomNumberGenerator jitterSource;
    private Exception lastError;
    private final Log log;
    private final long maximumInterval;
    private final Selector<Throwable> retryableExceptions;
    private final int retryCount;
}
