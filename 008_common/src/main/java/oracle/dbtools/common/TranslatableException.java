package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An exception whose message can be rendered in the language the user prefers.
 */
public interface TranslatableException
{
    /**
     * The message of the exception.
     */
    Translatable getTranslatableMessage();
}
