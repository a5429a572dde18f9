package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;

/**
 * A hook that may write the response of a gateway page itself, for example to turn it into a PDF.
 */
public interface IPostProcessor extends IProcessor
{
    /**
     * Writes the response from the page when it handles it.
     */
    STATUS postProcess(ModApexContext ctx, OWAResults results);
}
