/*
 * Hands out execution timers that all report to one ExecutionTimerReport fixed at construction.
 * The public constructor uses a shared report that logs to the fallback sink. modify returns a
 * builder seeded with this provider's report; build creates a new provider and leaves this one
 * unchanged. Each timer call creates a fresh timer bound to the report and the timing point.
 */
package oracle.dbtools.common.timing;

import javax.inject.Inject;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides execution timers.
 */
@Provides
@Service
public class ExecutionTimersProvider implements ExecutionTimers {

  public ExecutionTimersProvider() {
    this(LOGGER);
  }

  @Inject
  ExecutionTimersProvider(final ExecutionTimerReport report) {
    this.report = report;
  }

  @Override
  public ExecutionTimers.Builder modify() {
    return new Builder(this);
  }

  @Override
  public ExecutionTimerReport report() {
    return report;
  }

  @Override
  public ExecutionTimer timer(final TimingPoint timingPoint) {
    return new ExecutionTimerImpl(report, timingPoint);
  }

  private static final ExecutionTimerReport LOGGER = new LogTimerReport(FallbackLog.sink());

  private static final class Builder implements ExecutionTimers.Builder {

    public Builder(final ExecutionTimersProvider existing) {
      // Seeds the builder with the current report, so build without a report call yields an
      // equivalent provider.
      report = existing.report;
    }

    @Override
    public ExecutionTimersProvider build() {
      return new ExecutionTimersProvider(report);
    }

    @Override
    public ExecutionTimersProvider.Builder report(final ExecutionTimerReport report) {
      this.report = report;
      return this;
    }

    private ExecutionTimerReport report;
  }

  private final ExecutionTimerReport report;
}
