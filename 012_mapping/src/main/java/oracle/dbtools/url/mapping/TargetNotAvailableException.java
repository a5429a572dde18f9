/*
 * Signals that a mapped target is unavailable because its connection pool failed. It exposes the
 * pool's service-unavailable error and a list of reasons for error reporting. The public
 * constructor copies the error and translatable message from the ConnectionPoolException and keeps
 * that exception as the cause.
 */
package oracle.dbtools.url.mapping;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.HasReasons;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class TargetNotAvailableException 
	extends TranslatableExceptionBase 
	implements ServiceUnavailableTrait, HasReasons {
	
    public TargetNotAvailableException(ConnectionPoolException cause) {
    		// Builds a single Reason from the pool's id text and the same message.
    		this(cause.error(), cause.getTranslatableMessage(), cause, 
    				Reason.reason(cause.id().toString(), cause.getTranslatableMessage()) );
        
    }
    
    private TargetNotAvailableException(ServiceUnavailableError error,
						Translatable message,
						Throwable cause,
						Reason... reasons) {
        super(message, cause);
        this.error = error;
        // The reasons array is wrapped as an Iterable; through the public constructor it holds
        // exactly one reason.
        this.reasons = Iterables.iterable(reasons);
    }

    @Override
    public ServiceUnavailableError error() {
        return error;
    }

    /**
     * Set of reasons why service was not available
     */
    public Iterable<Reason> reasons() {
        return reasons;
    }

    private final ServiceUnavailableError error;
    private final Iterable<Reason> reasons;
    private static final long serialVersionUID = 8453514661488707490L;
}
