/*
 * Not-found error raised by Dispatcher.choose when no candidate matches; it keeps the candidates
 * that were scored, which metadata() exposes.
 */
package oracle.dbtools.http.entrypoint;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.errors.NotFoundTrait;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.errors.NotFoundException;

public class DispatcherNotFoundException extends NotFoundException implements NotFoundTrait {

  /**
   * Holds the iterable passed to the constructor as it is.
   */
  private final Iterable<Dispatchable<ServletRequest> > metadata;

  private static final long serialVersionUID = 2718491125868310076L;


  public DispatcherNotFoundException(final Iterable<Dispatchable<ServletRequest>> metadata) {
    super();
    this.metadata = metadata;
  }

  public Iterable<Dispatchable<ServletRequest>> metadata() {
    return metadata;
  }
}
