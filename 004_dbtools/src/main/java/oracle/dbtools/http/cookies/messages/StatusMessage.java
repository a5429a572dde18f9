package oracle.dbtools.http.cookies.messages;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message for the user, carried to the next page in a cookie.
 */
public interface StatusMessage extends Translatable
{
    /**
     * Sets the message as the named cookie of the response.
     */
    void add(HttpServletResponse response, String name);

    /**
     * Tells which of the StatusType kinds the message is.
     */
    StatusType type();
}
