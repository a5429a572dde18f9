package oracle.dbtools.dispatch;

/**
 * Something that can score how well it handles a request of type {@code T}.
 *
 * @param <T> the type of request dispatched
 */
public interface Dispatchable<T>
{
    /**
     * Scores the request; never null, {@link DispatchScore#CANNOT_DISPATCH} when it cannot be
     * handled.
     */
    DispatchScore canDispatch(T request);
}
