/*
 * Collects counts for the whole process through one shared instance. addRequest raises the active
 * count when a request starts. finishRequest lowers that count and adds the finished Request's
 * bytes, file flag, error and times to the totals. Every method of the outer class that changes or
 * reads its state is synchronized on that instance. getReport copies the state into a Report, so
 * later requests do not change a report already taken. Errors and log lines go into bounded queues
 * of the latest entries, and each Timings keeps a count, a total, the extremes and a window of
 * recent values for the median.
 */
package oracle.dbtools.apex.statistics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import oracle.dbtools.apex.security.ValidatedProceduresCache;

/**
 * Counts what the PL/SQL gateway has done since start up: pages served, bytes sent, errors, file
 * downloads, and the total and database times of the requests. It also keeps the latest errors and
 * monitoring log lines.
 */
public final class Statistics
{
    private Statistics()
    {
    }

    /**
     * Notes a request that started.
     */
    public synchronized void addRequest(Request request)
    {
        // The latest non-null validation cache seen is remembered, so that reports can show its
        // size and limit.
        activeRequests++;
        if (request != null && request.context() != null && request.context().getValidatedProceduresCache() != null)
        {
            securityCache = request.context().getValidatedProceduresCache();
        }
    }

    /**
     * Forgets the recorded errors.
     */
    public synchronized void clearErrorMessages()
    {
        errors.clear();
    }

    /**
     * Forgets the monitoring log.
     */
    public synchronized void clearLogging()
    {
        logs.clear();
    }

    /**
     * Notes a request that finished and adds it to the counts.
     */
    public synchronized void finishRequest(Request request)
    {
        // The count is lowered even for a null request, so each addRequest pairs with one
        // finishRequest. It is clamped at zero, so an unmatched finish cannot make it negative. A
        // null request then adds nothing to the totals.
        activeRequests = Math.max(0, activeRequests - 1);
        if (request == null)
        {
            return;
        }
        pagesServed++;
        bytesSent += request.bytesWritten();
        if (request.isFile())
        {
            totalFiles++;
        }
        if (request.isError())
        {
            totalErrors++;
            // Only the latest MAX_KEPT errors stay in the queue, while totalErrors keeps counting
            // all of them.
            add(errors, new ErrorMessage(request.errorDate(), request.errorMessage()));
        }
        // Total time runs from the Request's construction to now. Database time is whatever was
        // set on the request, and 0 if it was never set.
        totalTimes.add(System.currentTimeMillis() - request.started());
        dbTimes.add(request.dbTime());
    }

    /**
     * A snapshot of the counts.
     */
    public synchronized Report getReport()
    {
        // The report is built under this lock, so all its counts come from the same moment.
        return new Report(this);
    }

    /**
     * Adds a line to the monitoring log.
     */
    synchronized void log(String message)
    {
        add(logs, message);
    }

    public static Statistics getInstance()
    {
        return INSTANCE;
    }

    /**
     * Appends the item, then drops from the head until at most MAX_KEPT remain. With 100 kept,
     * adding a 101st item drops the oldest, so the queue stays oldest first.
     */
    private static <T> void add(Deque<T> items, T item)
    {
        items.addLast(item);
        while (items.size() > MAX_KEPT)
        {
            items.removeFirst();
        }
    }

    private int activeRequests;

    private long bytesSent;

    private final Timings dbTimes = new Timings();

    private final Deque<ErrorMessage> errors = new ArrayDeque<>();

    private final Deque<String> logs = new ArrayDeque<>();

    private long pagesServed;

    /**
     * Stays null until a request that carries a cache arrives; until then the report shows 0 for
     * both the size and the limit.
     */
    private ValidatedProceduresCache securityCache;

    /**
     * Taken when the single instance is created; it is the base for the report's uptime.
     */
    private final long started = System.currentTimeMillis();

    private long totalErrors;

    private long totalFiles;

    private final Timings totalTimes = new Timings();

    private static final Statistics INSTANCE = new Statistics();

    private static final int MAX_KEPT = 100;

    /**
     * The counts at one moment. Errors and log lines are oldest first.
     */
    public static final class Report
    {
        private Report(Statistics statistics)
        {
            reportTime = System.currentTimeMillis();
            // Uptime is in milliseconds here; getUptime divides by 1000, so 2,500 ms is reported
            // as 2 seconds.
            uptime = reportTime - statistics.started;
            pagesServed = statistics.pagesServed;
            bytesSent = statistics.bytesSent;
            totalErrors = statistics.totalErrors;
            totalFiles = statistics.totalFiles;
            activeRequests = statistics.activeRequests;
            securityCacheSize = statistics.securityCache == null ? 0 : statistics.securityCache.size();
            securityCacheMaxEntries = statistics.securityCache == null ? 0 : statistics.securityCache.maxSize();
            // These are copies, so the report keeps this moment's entries even after the queues
            // change or are cleared.
            errors = Collections.unmodifiableList(new ArrayList<>(statistics.errors));
            logs = Collections.unmodifiableList(new ArrayList<>(statistics.logs));
            // The Timings are copied because the originals keep changing as later requests finish.
            totalTimes = statistics.totalTimes.copy();
            dbTimes = statistics.dbTimes.copy();
        }

        public int getActiveRequests()
        {
            return activeRequests;
        }

        public long getBytesSent()
        {
            return bytesSent;
        }

        /**
         * The most entries of the page cache, -1 since pages are not cached.
         */
        public int getCacheMaxEntries()
        {
            return -1;
        }

        /**
         * The number of entries of the page cache, -1 since pages are not cached.
         */
        public int getCacheSize()
        {
            return -1;
        }

        public Timings getDbTimes()
        {
            return dbTimes;
        }

        public List<ErrorMessage> getErrors()
        {
            return errors;
        }

        public List<String> getLogs()
        {
            return logs;
        }

        public long getPagesServed()
        {
            return pagesServed;
        }

        /**
         * When the report was made, in milliseconds since the epoch.
         */
        public long getReportTime()
        {
            return reportTime;
        }

        public int getSecurityCacheMaxEntries()
        {
            return securityCacheMaxEntries;
        }

        public int getSecurityCacheSize()
        {
            return securityCacheSize;
        }

        public long getTotalErrors()
        {
            return totalErrors;
        }

        public long getTotalFiles()
        {
            return totalFiles;
        }

        public Timings getTotalTimes()
        {
            return totalTimes;
        }

        /**
         * The time since start up, in seconds.
         */
        public long getUptime()
        {
            return uptime / 1000L;
        }

        private final int activeRequests;

        private final long bytesSent;

        private final Timings dbTimes;

        private final List<ErrorMessage> errors;

        private final List<String> logs;

        private final long pagesServed;

        private final long reportTime;

        private final int securityCacheMaxEntries;

        private final int securityCacheSize;

        private final long totalErrors;

        private final long totalFiles;

        private final Timings totalTimes;

        private final long uptime;
    }

    /**
     * A summary of request times in milliseconds: total, minimum, average, median and maximum. The
     * median is taken over the latest 1000 requests.
     */
    public static final class Timings
    {
        Timings()
        {
        }

        public Double getAverage()
        {
            // The average covers every request, not only the median window. For times 10, 20 and
            // 40 it is 70/3, about 23.3. With no requests it is 0.
            return count == 0 ? 0.0d : (double) total / count;
        }

        public long getMaximum()
        {
            return count == 0 ? 0L : maximum;
        }

        public Double getMedian()
        {
            if (recent.isEmpty())
            {
                return 0.0d;
            }
            // Sorts a copy of the window. For 5, 1 and 9 the middle of 1, 5, 9 is 5. For 1, 3, 5
            // and 9 it is the mean of the two middle values, (3+5)/2 = 4.0.
            long[] sorted = new long[recent.size()];
            int i = 0;
            for (Long value : recent)
            {
                sorted[i++] = value;
            }
            Arrays.sort(sorted);
            int middle = sorted.length / 2;
            if (sorted.length % 2 == 1)
            {
                return (double) sorted[middle];
            }
            return (sorted[middle - 1] + sorted[middle]) / 2.0d;
        }

        public long getMinimum()
        {
            return count == 0 ? 0L : minimum;
        }

        public long getTotal()
        {
            return total;
        }

        void add(long time)
        {
            count++;
            total += time;
            // The first time seeds both extremes; both fields start at 0, so a plain min would
            // otherwise stay at 0.
            minimum = count == 1 ? time : Math.min(minimum, time);
            maximum = count == 1 ? time : Math.max(maximum, time);
            recent.addLast(time);
            // Only the median window is bounded. Count, total and the extremes cover every request
            // since start up.
            while (recent.size() > MEDIAN_WINDOW)
            {
                recent.removeFirst();
            }
        }

        /**
         * The copy gets its own window, so times added to the original later leave the copy's
         * median unchanged.
         */
        Timings copy()
        {
            Timings copy = new Timings();
            copy.count = count;
            copy.total = total;
            copy.minimum = minimum;
            copy.maximum = maximum;
            copy.recent.addAll(recent);
            return copy;
        }

        private long count;

        private long maximum;

        private long minimum;

        private final Deque<Long> recent = new ArrayDeque<>();

        private long total;

        private static final int MEDIAN_WINDOW = 1000;
    }
}
