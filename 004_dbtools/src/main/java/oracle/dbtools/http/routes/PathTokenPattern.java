/*
 * Base for token-based route patterns: it keeps the ordered path tokens, renders them after a
 * leading slash, and matches a raw path by letting each token consume text from a running offset.
 * It also derives a compact character form of the tokens and passes it to the base class
 * constructor.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

@SuppressWarnings("deprecation")
abstract class PathTokenPattern extends RoutePatternBase
{
    @Override
    public Iterable<PathToken> tokens()
    {
        return tokens;
    }

    protected PathTokenPattern(Iterable<PathToken> tokens)
    {
        super(canonicalExpansion(tokens));
        this.tokens = tokens;
    }

    @Override
    public final String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append('/');
        for (PathToken token : tokens)
        {
            b.append(token);
        }

        return b.toString();
    }

    @Override
    protected RoutePatternMatch matches(String rawPath, MultiMap<String, String> queryParameters)
    {
        String text = rawPath;
        // Starts at 1 to step over the leading '/' of the raw path; each token returns the offset
        // just past the text it consumed, or -1 when it fails.
        int offset = 1;
        for (PathToken token : tokens)
        {
            offset = token.matches(text, offset);
            if (offset == -1)
            {
                return null;
            }
        }

        // A match needs every character used; a path with extra trailing text leaves the offset
        // short of the length and yields null.
        if (offset == text.length())
        {
            return new TokenPatternMatch(tokens, rawPath, queryParameters);
        }
        else
        {
            return null;
        }
    }

    /**
     * Parameter names are dropped: a glob becomes a space, an eager, optional or plain parameter
     * becomes '!', '"' or '#', and other tokens keep their own text, so patterns differing only in
     * parameter names expand alike.
     */
    private final static char[] canonicalExpansion(Iterable<PathToken> tokens)
    {
        StringBuilder b = new StringBuilder();
        for (PathToken token : tokens)
        {
            switch ( token.type() )
            {
                case GLOB:
                    b.append(' ');
                    break;
                case PARAMETER:
                case COMPOUND_PARAMETER:
                    if (RoutePattern.ParameterModifier.EAGER == token.modifier())
                    {
                        b.append('!');
                    }
                    else if (RoutePattern.ParameterModifier.OPTIONAL == token.modifier())
                    {
                        b.append('"');
                    }
                    else
                    {
                        b.append('#');
                    }
                    break;
                default:
                    b.append(token.toString());
            }
        }

        return b.toString().toCharArray();
    }

    private final Iterable<PathToken> tokens;
}
