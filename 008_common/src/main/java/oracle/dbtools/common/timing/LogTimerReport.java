/*
 * Measures wall-clock time for timing points and writes each result as a log record to a sink.
 * start captures the current millisecond time in an event object. stop computes the elapsed time
 * and builds a "[TE]" message with the start timestamp and duration. It then picks the record's
 * level from the timing point's own level and returns the duration.
 */
package oracle.dbtools.common.timing;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.inject.Inject;

import oracle.dbtools.common.logging.LogRecords;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@link ExecutionTimerReport} that logs time to an underlying sink.
 */
@Provides
public class LogTimerReport implements ExecutionTimerReport {

  @Inject
  public LogTimerReport(final LogSink log) {
    this.log = log;
  }

  @Override
  public ExecutionTimingEvent start(final TimingPoint timingPoint) {
    Objects.requireNonNull(timingPoint);
    final long start = now();
    return new LoggerTimingEvent(timingPoint, start);
  }

  private final long now() {
    return System.currentTimeMillis();
  }

  private class LoggerTimingEvent implements ExecutionTimingEvent {
    private LoggerTimingEvent(final TimingPoint timingPoint, final long start) {
      Objects.requireNonNull(timingPoint);
      this.timingPoint = timingPoint;
      this.start = start;
    }

    @Override
    public long start() {
      return start;
    }

    @Override
    public long stop() {
      // Each call measures from the same captured start, so calling stop twice logs and returns
      // the longer, cumulative time.
      final long duration = now() - start;
      final String msg = "[TE] " + timingPoint + " start: " + Timestamps.toString(start) + " duration: " + duration + "ms";
      final int level = timingPoint.level().intValue();
      Level lvl = Level.FINEST;
      // Levels map downward by java.util.logging values: INFO (800) or anything at least FINE
      // (500) logs at FINE. FINER (400) up to below FINE logs at FINER. Anything lower, such as
      // FINEST (300), logs at FINEST.
      if ( level >= TIMING ) {
        lvl = Level.FINE;
      }
      else if ( level < TIMING && level >= FINE_TIMING ) {
        lvl = Level.FINER;
      }
      final LogRecord lr = LOG_RECORDS.log(lvl, msg);
      log.log(lr);
      return duration;
    }

    @Override
    public TimingPoint timingPoint() {
      return timingPoint;
    }
    private final long start;
    private final TimingPoint timingPoint;
  }

  private static final int FINE_TIMING = Level.FINER.intValue();

  private final LogSink log;

  private static final LogRecords LOG_RECORDS = new LogRecords();

  private static final int TIMING = Level.FINE.intValue();
}
