/*
 * Per-request log sink that keeps every record it receives in memory and forwards each record to
 * the wrapped sink when that sink accepts its level. Before the record is kept or forwarded, the
 * request's ECID is appended to its parameters.
 */
package oracle.dbtools.http.entrypoint;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;

public class RequestLogSink implements LogSink {

  private final ECID ecid;
  private final Level level;
  private final Deque<LogRecord> logs;
  private final LogSink sink;

  RequestLogSink(final HttpServletRequest request, final ECID ecid, final boolean printDebugToScreen, final LogSink sink) {
    // With printDebugToScreen, records at FINE or above count as loggable even when the wrapped
    // sink would refuse them; with OFF, only a record whose level is OFF passes this threshold.
    this.level = printDebugToScreen ? Level.FINE : Level.OFF;
    this.sink = sink;
    this.ecid = ecid;
    // Initial capacity only; the deque grows as records arrive.
    this.logs = new ArrayDeque<LogRecord>(64);
  }

  public ECID ecid() {
    return ecid;
  }

  @Override
  public boolean isLoggable(final Level level) {
    return sink.isLoggable(level) || level.intValue() >= this.level.intValue();
  }

  @Override
  public void log(final LogRecord lr) {
    // Every record is kept whatever its level; push puts the newest first, which is why logs()
    // reverses to arrival order.
    logs.push(lr);
    // filter changes the record in place, so the record just stored also carries the ECID.
    final LogRecord filtered = filter(lr);
    if (sink.isLoggable(filtered.getLevel())) {
      sink.log(filtered);
    }
  }

  public Iterable<LogRecord> logs() {
    return Iterables.reverse(logs);
  }

  /**
   * Example: logs(Level.INFO) yields the INFO, WARNING and SEVERE records in arrival order and
   * drops FINE ones.
   */
  public Iterable<LogRecord> logs(final Level level) {
    return Iterables.select(logs(), new Selector<LogRecord>() {
      @Override
      public Boolean apply(final LogRecord lr) {
        return lr.getLevel().intValue() >= level.intValue();
      }
    });
  }

  // Appends the given parameters to the record's existing parameters
  private LogRecord addParameters(final LogRecord lr, final Object... parameters) {
    // Example: existing parameters [a, b] plus [ecid] become [a, b, ecid]; a record with no
    // parameters gets the given array itself.
    final Object[] existing = lr.getParameters();
    if (existing == null) {
      lr.setParameters(parameters);
    }
    else {
      final Object[] modified = new Object[existing.length + parameters.length];
      System.arraycopy(existing, 0, modified, 0, existing.length);
      System.arraycopy(parameters, 0, modified, existing.length, parameters.length);
      lr.setParameters(modified);
    }
    return lr;
  }

  private LogRecord filter(final LogRecord lr) {
    final LogRecord filtered = addParameters(lr, ecid);
    return filtered;
  }
}
