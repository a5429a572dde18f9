/*
 * Defines the exception for an infected upload; instances come only from the static factory, which
 * attaches a translatable message.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.listener.ListenerMessages;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Raised when the virus scanner reports that an uploaded file is infected.
 */
public class InfectedFileException extends ICAPException
{
    private static final long serialVersionUID = -2204914476446547262L;

    /**
     * Private, so callers must use fileInfected and always get the same message.
     */
    private InfectedFileException(Translatable message)
    {
        super(message);
    }

    public static InfectedFileException fileInfected()
    {
        // The last argument is the default text used alongside the message key.
        return new InfectedFileException(new TranslatableMessage(ListenerMessages.class, ListenerMessages.InfectedFileException_0,
                "The uploaded file is infected and has been rejected"));
    }
}
