package oracle.dbtools.apex.statistics;

import java.util.Date;

import oracle.dbtools.apex.ModApexContext;

/**
 * What the statistics record of one gateway request: when it started, how long the database took,
 * whether it served a file, and the error it ended with.
 */
public class Request
{
    public Request(ModApexContext ctx)
    {
        this.ctx = ctx;
        // The start time is taken here, and finishRequest measures the total time from it.
        this.started = System.currentTimeMillis();
    }

    /**
     * Records the time spent in the database, in milliseconds.
     */
    public synchronized void setDBTime(long dbTime)
    {
        this.dbTime = dbTime;
    }

    /**
     * Records whether the request failed, with its message and time.
     */
    public synchronized void setError(boolean error, String message, Date date)
    {
        this.error = error;
        this.errorMessage = message;
        // A null date records the time of this call. The date is stored as given; ErrorMessage
        // copies it when the request is finished.
        this.errorDate = date == null ? new Date() : date;
    }

    /**
     * Records whether the request served a file download.
     */
    public synchronized void setFile(boolean file)
    {
        this.file = file;
    }

    /**
     * Adds a line to the monitoring log.
     */
    public void setMonitorInfo(String info)
    {
        // This does not lock the request. The line goes straight to the shared Statistics log,
        // which keeps only the latest 100 lines.
        Statistics.getInstance().log(info);
    }

    synchronized long bytesWritten()
    {
        // A request without a context counts as zero bytes.
        return ctx == null ? 0L : (long) ctx.getBytesWritten();
    }

    synchronized long dbTime()
    {
        return dbTime;
    }

    synchronized Date errorDate()
    {
        return errorDate;
    }

    synchronized String errorMessage()
    {
        return errorMessage;
    }

    synchronized boolean isError()
    {
        return error;
    }

    synchronized boolean isFile()
    {
        return file;
    }

    ModApexContext context()
    {
        return ctx;
    }

    long started()
    {
        return started;
    }

    private final ModApexContext ctx;

    private long dbTime;

    private boolean error;

    private Date errorDate;

    private String errorMessage;

    private boolean file;

    private final long started;
}
