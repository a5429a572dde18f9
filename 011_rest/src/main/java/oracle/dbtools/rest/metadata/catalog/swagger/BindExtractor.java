package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.List;

import oracle.dbtools.raptor.query.Bind;

/**
 * Finds the bind variables of a handler's source, so that the parameters the handler uses without
 * declaring them can be documented.
 */
public interface BindExtractor
{
    /**
     * @param source a SQL query or PL/SQL block, or null
     * @return its bind variables, each once, in the order they first appear
     */
    List<Bind> getBinds(String source);
}
