/*
 * Not-found error that records a procedure name and builds its reason from a translatable message.
 */
package oracle.dbtools.apex;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;

public class ProcedureNotFoundException extends NotFoundException {

    private final String procedureName;
    private static final long serialVersionUID = -1417745487222484995L;

    ProcedureNotFoundException(final String procedureName) {
        super(reason(procedureName));
        this.procedureName = procedureName;

    }

    public String procedureName() {
        return procedureName;
    }

    /**
     * Wraps message key ModApex.3, filled with the procedure name, under the reason key procedure.
     */
    private static Reason reason(final String procedureName) {
        return Reason.reason("procedure", new TranslatableMessage(ApexMessages.class, "ModApex.3", "", procedureName));
    }
}
