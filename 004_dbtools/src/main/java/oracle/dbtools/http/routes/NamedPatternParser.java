package oracle.dbtools.http.routes;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses patterns with named parameters: {@code :id} matches one path segment, {@code :id?} may
 * match an empty segment, {@code :path*} matches the rest of the path, and {@code :a,b} matches a
 * segment of comma separated values.
 */
class NamedPatternParser extends ParserBase
{
    NamedPatternParser(Reader reader)
    {
        super(reader);
    }

    @Override
    protected PathToken segment(String segment)
    {
        // The wildcard segment is checked before the ':' test, so it always becomes a glob.
        if (RoutePattern.WILDCARD.equals(segment))
        {
            return PathToken.glob();
        }
        if (!segment.startsWith(":"))
        {
            return literal(segment);
        }
        String names = segment.substring(1);
        RoutePattern.ParameterModifier modifier = null;
        // Only the last character is taken as a modifier, and at most one; the first modifier
        // whose symbol matches wins.
        for (RoutePattern.ParameterModifier candidate : RoutePattern.ParameterModifier.values())
        {
            // A bare ":" leaves names empty, which checkName then rejects.
            if (!names.isEmpty() && names.charAt(names.length() - 1) == candidate.symbol())
            {
                modifier = candidate;
                names = names.substring(0, names.length() - 1);
                break;
            }
        }
        try
        {
            if (names.indexOf(',') == -1)
            {
                return PathToken.parameter(names, modifier);
            }
            List<String> all = new ArrayList<>();
            // A limit of -1 keeps empty names, so ":a,,b" or ":a," fails in checkName instead of
            // losing a name.
            for (String name : names.split(",", -1))
            {
                all.add(name.trim());
            }
            return PathToken.compoundParameter(all, modifier);
        }
        catch (IllegalArgumentException e)
        {
            // This is rethrown as the IllegalStateException that next() declares for invalid text.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
