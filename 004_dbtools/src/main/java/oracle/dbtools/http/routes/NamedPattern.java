package oracle.dbtools.http.routes;

import java.util.Set;

/**
 * A route pattern with named parameters, such as {@code /emp/:id}.
 */
public interface NamedPattern extends RoutePattern
{
    /**
     * The names of the (single name) parameters of the pattern.
     */
    Set<String> parameters();
}
