package oracle.dbtools.injector;

import java.util.Collections;
import java.util.Locale;

/**
 * A failure to provide or create a service.
 */
public class InjectorException extends RuntimeException
{
    public InjectorException(InjectorLocalizable message, Throwable cause)
    {
        // getMessage() is rendered once, in the default locale. getTranslatableMessage() allows
        // another locale later.
        super(message.toString(Collections.singletonList(Locale.getDefault())), cause);
        this.message = message;
    }

    /**
     * The message, for rendering in another locale.
     */
    public InjectorLocalizable getTranslatableMessage()
    {
        return message;
    }

    /**
     * Not serialized, since InjectorLocalizable is not Serializable. After deserialization this
     * field is null.
     */
    private final transient InjectorLocalizable message;

    private static final long serialVersionUID = 1L;
}
