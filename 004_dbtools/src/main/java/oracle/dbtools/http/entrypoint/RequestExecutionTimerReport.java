/*
 * Wraps another timer report so each timing event it starts is returned as a
 * RequestExecutionTimingEvent. That event forwards start, stop and timingPoint to the delegate's
 * event. EntryPoint creates one per request, around a LogTimerReport.
 */
package oracle.dbtools.http.entrypoint;

import oracle.dbtools.common.timing.ExecutionTimerReport;
import oracle.dbtools.common.timing.ExecutionTimingEvent;
import oracle.dbtools.common.timing.TimingPoint;

public class RequestExecutionTimerReport implements ExecutionTimerReport {

  private final ExecutionTimerReport delegate;

  RequestExecutionTimerReport(final ExecutionTimerReport delegate) {
    this.delegate = delegate;
  }

  @Override
  public ExecutionTimingEvent start(final TimingPoint timingPoint) {
    final ExecutionTimingEvent delegate = this.delegate.start(timingPoint);
    return new RequestExecutionTimingEvent(delegate);
  }

  /**
   * Adds no behaviour of its own; each method returns the wrapped event's value unchanged.
   */
  private static final class RequestExecutionTimingEvent implements ExecutionTimingEvent {

    private final ExecutionTimingEvent delegate;

    public RequestExecutionTimingEvent(final ExecutionTimingEvent delegate) {
      this.delegate = delegate;
    }

    @Override
    public long start() {
      return delegate.start();
    }

    @Override
    public long stop() {
      return delegate.stop();
    }

    @Override
    public TimingPoint timingPoint() {
      return delegate.timingPoint();
    }
  }
}
