package oracle.dbtools.http.dispatch;

import java.util.Set;

/**
 * A score for a request whose path matched but whose method is not handled; it lists the methods
 * that are, for the {@code Allow} header.
 */
public interface HasAllowedMethods
{
    /**
     * The methods handled, in upper case.
     */
    Set<String> allowedMethods();
}
