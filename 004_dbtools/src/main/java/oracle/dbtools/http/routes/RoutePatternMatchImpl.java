/*
 * Holds parameters exactly as they were read from the request text and hands them back either raw
 * or with each value percent decoded. The decoded map is rebuilt on every call rather than cached,
 * and names are never decoded.
 */
package oracle.dbtools.http.routes;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A match whose parameters were taken raw from the request text; decoding percent decodes every
 * value.
 */
class RoutePatternMatchImpl implements RoutePatternMatch
{
    RoutePatternMatchImpl(MultiMap<String, String> rawParameters)
    {
        this.rawParameters = rawParameters;
    }

    @Override
    public MultiMap<String, String> parameters()
    {
        return parameters(true);
    }

    @Override
    public MultiMap<String, String> parameters(boolean decode)
    {
        if (!decode)
        {
            // The raw form is the very map given to the constructor, not a copy.
            return rawParameters;
        }
        ImmutableMultiMap.Builder<String, String> decoded = Immutables.multiMaps().builder();
        for (Map.Entry<String, String> entry : rawParameters.entries())
        {
            // Only the value is decoded. The key keeps its raw text, and a repeated key stays as
            // separate entries.
            decoded.add(entry.getKey(), URLEncoding.decode(entry.getValue()));
        }
        return decoded.build();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [parameters=" + rawParameters + "]";
    }

    private final MultiMap<String, String> rawParameters;
}
