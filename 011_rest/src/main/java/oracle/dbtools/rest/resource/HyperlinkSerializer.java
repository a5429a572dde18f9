package oracle.dbtools.rest.resource;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;

/**
 * Writes a set of hyperlinks into a response document.
 */
public interface HyperlinkSerializer
{
    /**
     * @param links the links to write
     * @return this serializer
     */
    HyperlinkSerializer write(HyperlinkSet links);
}
