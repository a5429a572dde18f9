package oracle.dbtools.http.routes;

import java.io.Reader;

/**
 * Parses patterns of literal segments ending in a glob, such as {@code hr/*}.
 */
class GlobParser extends ParserBase
{
    GlobParser(Reader reader)
    {
        super(reader);
    }

    @Override
    protected PathToken segment(String segment)
    {
        // Only a whole wildcard segment is a glob. Any other segment with '*' is refused by
        // literal.
        if (RoutePattern.WILDCARD.equals(segment))
        {
            return PathToken.glob();
        }
        return literal(segment);
    }
}
