/*
 * Signals that the ICAP service could not be reached or gave no usable result. The constructor is
 * private, so instances come only from the factory method.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.listener.ListenerMessages;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class UnavailableException extends ICAPException {

    private static final long serialVersionUID = 2562650886655698330L;

    private UnavailableException( Translatable message ) {
        super(message);
    }

    /**
     * Uses the ListenerMessages key UnavailableException.0 and supplies English default text
     * naming the two settings to check.
     */
    public static UnavailableException icapServerUnavailable () {
        return new UnavailableException(new TranslatableMessage(ListenerMessages.class,
        		ListenerMessages.UnavailableException_0 ,
                "The ICAP service is unavailable, check the icap.server and icap.port settings"));
    }
}
