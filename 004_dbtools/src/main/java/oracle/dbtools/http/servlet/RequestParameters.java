package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * A request whose query and form parameters are available as one multi-map.
 */
public interface RequestParameters
{
    /**
     * The parameters: query parameters first, then form parameters.
     */
    ImmutableMultiMap<String, String> parameters();
}
