/*
 * Unchecked base for ICAP scan failures, carrying a translatable message; ICAPScan catches it to
 * delete its temporary file and rethrow.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract class ICAPException extends TranslatableExceptionBase {

    private static final long serialVersionUID = 5559805768976297473L;

    protected ICAPException( Translatable message ) {
        super(message);
    }
}
