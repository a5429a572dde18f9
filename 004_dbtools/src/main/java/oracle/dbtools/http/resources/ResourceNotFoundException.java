/*
 * A not-found error for a static resource path, carrying the path both as a localizable
 * "ResourceNotFound" reason and through path().
 */
package oracle.dbtools.http.resources;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;

public class ResourceNotFoundException extends NotFoundException {

    /**
     * The constructor is package-private, so only handlers in this package raise this error.
     */
    ResourceNotFoundException(String path) {
        super(reason(path));

        this.path = path;
    }

    public String path() {
        return path;
    }

    private static Reason reason(String path) {
        return Reason.reason("path", new TranslatableMessage(HttpMessages.class, "ResourceNotFound", "", new Object[] {path}));
    }

    private static final long serialVersionUID = 824392949810404920L;

    private final String path;
    
}
