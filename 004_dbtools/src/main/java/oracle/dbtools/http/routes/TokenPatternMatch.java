/*
 * Reads the parameters of a token pattern match on demand. Each call to parameters walks the
 * tokens again over the stored raw path, takes each token's text by its end offset, files it by
 * token type, then appends the stored query parameters. Nothing is cached, so every call repeats
 * the walk and builds a new map.
 */
package oracle.dbtools.http.routes;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The match of a token pattern: the tokens are replayed over the raw path to read the value of
 * each parameter. A glob adds the text matched before it under {@link RoutePattern#GLOB_PREFIX}
 * and the text it matched under {@link RoutePattern#WILDCARD}.
 */
class TokenPatternMatch implements RoutePatternMatch
{
    TokenPatternMatch(Iterable<PathToken> tokens, String rawPath, MultiMap<String, String> queryParameters)
    {
        this.tokens = tokens;
        this.rawPath = rawPath;
        this.queryParameters = queryParameters;
    }

    @Override
    public MultiMap<String, String> parameters()
    {
        return parameters(true);
    }

    @Override
    public MultiMap<String, String> parameters(boolean decode)
    {
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // Starts at 1 to step past the leading '/' of the raw path.
        int offset = 1;
        for (PathToken token : tokens)
        {
            int end = token.matches(rawPath, offset);
            if (end == -1)
            {
                // A token that does not match ends the walk. Values collected so far are kept, and
                // later tokens add nothing.
                break;
            }
            String text = rawPath.substring(offset, end);
            switch (token.type())
            {
                case GLOB:
                    // The prefix is the raw path up to the glob, leading slash included, and is
                    // never decoded. For example, when the glob starts at offset 4 of "/hr/emp/7",
                    // the prefix is "/hr/" and the wildcard text is "emp/7".
                    parameters.add(RoutePattern.GLOB_PREFIX, rawPath.substring(0, offset));
                    parameters.add(RoutePattern.WILDCARD, value(text, decode));
                    break;
                case PARAMETER:
                    parameters.add(token.names().get(0), value(text, decode));
                    break;
                case COMPOUND_PARAMETER:
                    // A limit of -1 keeps trailing empty fields, so "1,," gives three values.
                    // Names beyond the values get "", and values beyond the names are dropped. For
                    // example, names x, y, z over "1,2" give x=1, y=2, z="".
                    String[] values = text.split(",", -1);
                    int i = 0;
                    for (String name : token.names())
                    {
                        parameters.add(name, i < values.length ? value(values[i], decode) : "");
                        ++i;
                    }
                    break;
                default:
                    break;
            }
            offset = end;
        }
        // Query parameters go in after all path parameters, and they are added as given whatever
        // the decode flag.
        if (queryParameters != null)
        {
            for (Map.Entry<String, String> entry : queryParameters.entries())
            {
                parameters.add(entry.getKey(), entry.getValue());
            }
        }
        return parameters.build();
    }

    @Override
    public String toString()
    {
        // Shows the raw, undecoded values.
        return "TokenPatternMatch [rawPath=" + rawPath + ", parameters=" + parameters(false) + "]";
    }

    private static String value(String text, boolean decode)
    {
        return decode ? URLEncoding.decode(text) : text;
    }

    private final MultiMap<String, String> queryParameters;
    private final String rawPath;
    private final Iterable<PathToken> tokens;
}
