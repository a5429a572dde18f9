package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An unchecked exception whose message is {@link Translatable}: {@link #getMessage()} gives the
 * text in the default locale, {@link #getTranslatableMessage()} the message itself.
 */
public abstract class TranslatableExceptionBase extends RuntimeException implements TranslatableException
{
    protected TranslatableExceptionBase(final Translatable message)
    {
        this(message, null);
    }

    protected TranslatableExceptionBase(final Translatable message, final Throwable cause)
    {
        // Only the cause goes to Throwable, since getMessage is overridden to render the
        // Translatable.
        super(cause);
        this.message = message;
    }

    @Override
    public String getLocalizedMessage()
    {
        // Both messages are the default-locale text.
        return getMessage();
    }

    @Override
    public String getMessage()
    {
        // A null message gives null, not the text of the cause.
        return message == null ? null : message.toString(java.util.Arrays.asList(Locale.getDefault()));
    }

    @Override
    public Translatable getTranslatableMessage()
    {
        return message;
    }

    private final Translatable message;

    private static final long serialVersionUID = 1L;
}
