package oracle.dbtools.http.routes;

import java.io.Reader;

/**
 * Parses patterns made only of literal path segments, such as {@code _/url/mappings/}.
 */
class LiteralParser extends ParserBase
{
    LiteralParser(Reader reader)
    {
        super(reader);
    }

    @Override
    protected PathToken segment(String segment)
    {
        // Segments containing '*' are refused too, so only literal tokens come out.
        return literal(segment);
    }
}
