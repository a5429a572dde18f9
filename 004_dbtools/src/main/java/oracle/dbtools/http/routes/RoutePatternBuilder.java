/*
 * Accumulates path tokens for a route pattern, checking as each arrives that separators and other
 * tokens alternate, that no further segment follows a glob or an eager or optional single
 * parameter, and that globs and named parameters are not combined. It also parses pattern strings
 * by choosing a parser from the characters present and feeding its tokens through the same checks.
 * Tokens live newest-first in a deque and are read back reversed, while a running type picks which
 * pattern class build() creates.
 */
package oracle.dbtools.http.routes;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

final class RoutePatternBuilder implements RoutePattern.Builder
{
    RoutePatternBuilder()
    {
    }

    /**
     * Replays each token through add(), so a seeded builder applies the same ordering and mixing
     * checks as one built by hand.
     */
    RoutePatternBuilder(Iterable<PathToken> tokens)
    {
        this();
        add(tokens);
    }

    @Override
    public RoutePattern build()
    {
        // tokens() reverses the newest-first deque into path order; the running type selects the
        // named, glob or literal pattern class.
        return routePattern(type, tokens());
    }

    @Override
    public RoutePatternBuilder file(String name)
    {
        // Adds one literal token; name.toString() makes a null name throw NullPointerException.
        return add( PathToken.literal(name.toString()));
    }

    @Override
    public RoutePatternBuilder folder(String name)
    {
        file(name);
        // A folder is a literal followed by a separator, so folder("a") then file("b") yields
        // literal a, separator, literal b.
        return add( PathToken.separator() );
    }

    @Override
    public RoutePatternBuilder glob() throws IllegalStateException
    {
        add( PathToken.glob() );
        return this;
    }

    @Override
    public RoutePatternBuilder parameter(RoutePattern.ParameterModifier modifier, Iterable<String> names)
        throws IllegalArgumentException, IllegalStateException
    {
        // Counting first lets zero names fail at once and a single name fall back to a simple
        // parameter token instead of a compound one.
        int size = Iterables.size(names);
        if ( size == 0 )
        {
            throw new IllegalArgumentException("Must supply at least one parameter name");
        }

        if (size == 1)
        {
            add( PathToken.parameter(Iterables.first(names), modifier) );
        }
        else
        {
            add( PathToken.compoundParameter(names, modifier) );
        }

        return this;
    }

    @Override
    public RoutePatternBuilder parameter(RoutePattern.ParameterModifier modifier, String name)
        throws IllegalArgumentException
    {
        add( PathToken.parameter(name, modifier) );
        return this;
    }

    @Override
    public RoutePatternBuilder parameter(String name) throws IllegalArgumentException, IllegalStateException
    {
        // A null modifier marks a plain parameter with no eager or optional behaviour.
        return parameter(null, name);
    }

    @Override
    public RoutePatternBuilder pop()
    {
        // ArrayDeque.pop takes the head, which is the newest token, and throws
        // NoSuchElementException on an empty builder; the type is then rebuilt because the removed
        // token may have been the only glob or parameter.
        tokens.pop();
        updateType();
        return this;
    }

    @Override
    public RoutePattern.Builder prefix(CharSequence basePath)
    {
        // The base path is given a trailing '/' before parsing so the prefix ends with a slash.
        String normalized = normalizeBasePath(basePath);
        RoutePattern prefix = parse(normalized);
        List<PathToken> prefixTokens = new ArrayList<>();
        Iterables.add(prefixTokens, prefix.tokens());

        // Tokens are appended at the tail, which is the front in path order, so they go in
        // reversed: prefix tokens p1, p2, p3 enter as p3, p2, p1 and read back as p1, p2, p3
        // followed by the existing tokens. Only glob/parameter conflicts are checked here, not the
        // separator and final-element rules of add().
        for (PathToken token : Iterables.reverse(prefixTokens))
        {
            checkForConflictingTypes(tokens, token.type());
            tokens.addLast(token);
        }
        updateType();

        return this;
    }

    @Override
    public String toString()
    {
        return Iterables.join(tokens, "");
    }

    final RoutePatternBuilder add(Iterable<PathToken> tokens)
    {
        for (PathToken token : tokens)
        {
            add(token);
        }

        return this;
    }

    final RoutePatternBuilder add(PathToken token) throws IllegalArgumentException, IllegalStateException
    {
        Iterator<PathToken> tokens = this.tokens.iterator();
        if (tokens.hasNext())
        {
            PathToken head = tokens.next();
            // The deque head is the newest token. Separators may follow anything but another
            // separator; every other token must follow a separator, and the segment before that
            // separator is checked by validate(). The very first token skips all these checks.
            if (token.type().equals(PathToken.Type.SEPARATOR))
            {
                if (PathToken.Type.SEPARATOR == head.type())
                {
                    throw new IllegalStateException("Cannot have consecutive path separators");
                }
            }
            else
            {
                if (PathToken.Type.SEPARATOR != head.type())
                {
                    throw new IllegalStateException("Must be preceded by a path separator: " + token.type());
                }

                if (tokens.hasNext())
                {
                    PathToken precedingElement = tokens.next();
                    validate(precedingElement, token);
                }
            }
        }

        // Literal and separator tokens leave the type alone and a compound parameter counts as
        // PARAMETER, so add() never resets the type to LITERAL.
        if (token.type() == PathToken.Type.GLOB)
        {
            type = PathToken.Type.GLOB;
        }
        if (token.type() == PathToken.Type.PARAMETER)
        {
            type = PathToken.Type.PARAMETER;
        }
        if (token.type() == PathToken.Type.COMPOUND_PARAMETER)
        {
            type = PathToken.Type.PARAMETER;
        }
        this.tokens.push(token);
        return this;
    }

    private void checkForConflictingTypes(Deque<PathToken> tokens, PathToken.Type type)
    {
        // Scans every held token: a glob is refused if any single or compound parameter is
        // present, and a parameter of either kind is refused if any glob is present.
        if (PathToken.Type.GLOB == type)
        {
            for (PathToken token : tokens)
            {
                if (token.type() == PathToken.Type.PARAMETER ||
                    token.type() == PathToken.Type.COMPOUND_PARAMETER)
                {
                    throw new IllegalStateException("Cannot add Glob to a Named Pattern");
                }
            }
        }
        else if (PathToken.Type.PARAMETER == type ||
                 PathToken.Type.COMPOUND_PARAMETER == type)
        {
            for (PathToken token : tokens)
            {
                if (token.type() == PathToken.Type.GLOB)
                {
                    throw new IllegalStateException("Cannot add Named Parameter to a Glob Pattern");
                }
            }
        }
    }

    private void updateType()
    {
        // Restarts at LITERAL and keeps the last glob or parameter kind seen in path order; since
        // the two kinds are kept apart, this is whichever kind remains.
        type = PathToken.Type.LITERAL;
        for (PathToken token : tokens())
        {
            if (token.type() == PathToken.Type.GLOB)
            {
                type = PathToken.Type.GLOB;
            }
            else if (token.type() == PathToken.Type.PARAMETER ||
                     token.type() == PathToken.Type.COMPOUND_PARAMETER)
            {
                type = PathToken.Type.PARAMETER;
            }
        }
    }

    private String normalizeBasePath(CharSequence basePath)
    {
        StringBuilder b = new StringBuilder(basePath);
        // Reads the last character, so an empty base path throws StringIndexOutOfBoundsException.
        if (b.charAt(b.length() - 1) != '/')
        {
            b.append('/');
        }

        return b.toString();
    }

    private Iterable<PathToken> tokens()
    {
        return Iterables.reverse(tokens);
    }

    private void validate(PathToken previous, PathToken token)
    {
        // previous is the segment before the separator the new token follows; for literal a,
        // separator, glob, any next segment sees the glob and fails. Modifiers are only checked on
        // single PARAMETER tokens.
        if (PathToken.Type.GLOB == previous.type())
        {
            throw new IllegalStateException("Glob must be final element");
        }
        else if (PathToken.Type.PARAMETER == previous.type() && previous.modifier() != null)
        {
            if (previous.modifier() == RoutePattern.ParameterModifier.EAGER)
            {
                throw new IllegalStateException("Eager named parameter must be final element");
            }
            else if (previous.modifier() == RoutePattern.ParameterModifier.OPTIONAL)
            {
                throw new IllegalStateException("Optional named parameter must be final element");
            }
        }

        checkForConflictingTypes(tokens, token.type());
    }

    /**
     * Chooses the parser by scanning the whole text: any ':' means a named pattern even if '*'
     * also appears, else any '*' means a glob, else a literal; "/a/:id" goes to the named parser.
     */
    static RoutePattern parse(CharSequence pattern)
    {
        if (pattern == null)
        {
            throw new NullPointerException();
        }

        String text = pattern.toString();
        if (text.indexOf(':') != -1)
        {
            return parseNamedPattern(text);
        }
        else if(text.indexOf("*") != -1 ) {
        	return parseGlobPattern(text);
        }
        else
        {
            return parseLiteralPattern(text);
        }
    }

	private static GlobPattern parseGlobPattern(String text)
	{
		try
        {
			// One leading '/' is removed before tokenizing, so "/a" and "a" reach the parser as
			// the same text.
			if ( text.startsWith("/") )
            {
                text = text.substring(1);
            }

            RoutePatternBuilder b = new RoutePatternBuilder();
            StringReader r = new StringReader(text);
            ParserBase p = new GlobParser(r);
            // Each parsed token goes through add(), so the builder's ordering and mixing rules
            // apply to strings too; their IllegalStateException is rethrown below as
            // IllegalArgumentException.
            for ( PathToken token = p.next(); token != null; token = p.next() )
            {
                b.add(token);
            }

            return (GlobPattern) b.build();
        }
        catch (IllegalStateException e)
        {
            throw new IllegalArgumentException("Error parsing pattern, reason: " + e.getMessage(), e);
        }
	}

	private static RoutePattern parseLiteralPattern(String text)
    {
        try
        {
            if ( text.startsWith("/") )
            {
                text = text.substring(1);
            }

            RoutePatternBuilder b = new RoutePatternBuilder();
            StringReader r = new StringReader(text);
            ParserBase p = new LiteralParser(r);
            for ( PathToken token = p.next(); token != null; token = p.next() )
            {
                b.add(token);
            }

            return b.build();
        }
        catch (IllegalStateException e)
        {
            throw new IllegalArgumentException("Error parsing pattern, reason: " + e.getMessage(), e);
        }
    }

    private static NamedPattern parseNamedPattern(String text)
    {
    	try
        {
            if ( text.startsWith("/") )
            {
                text = text.substring(1);
            }

            RoutePatternBuilder b = new RoutePatternBuilder();
            StringReader r = new StringReader(text);
            ParserBase p = new NamedPatternParser(r);
            for ( PathToken token = p.next(); token != null; token = p.next() )
            {
                b.add(token);
            }

            return (NamedPattern) b.build();
        }
        catch (IllegalStateException e)
        {
            throw new IllegalArgumentException("Error parsing pattern, reason: " + e.getMessage(), e);
        }
    }

    /**
     * Maps the builder's running type to a pattern class; any type other than a parameter or glob
     * yields a literal pattern.
     */
    private static RoutePattern routePattern(PathToken.Type type, Iterable<PathToken> tokens)
    {
        switch ( type )
        {
            case PARAMETER:
            case COMPOUND_PARAMETER:
            {
                return new NamedPatternImpl(tokens);
            }
            case GLOB:
            {
                return new GlobPatternImpl(tokens);
            }
            default:
            {
                return new LiteralPatternImpl(tokens);
            }
        }
    }

    /**
     * The type starts as LITERAL and follows the glob or parameter tokens currently held.
     */
    private final Deque<PathToken> tokens = new ArrayDeque<>();
    /**
     * add() only raises it; pop() and prefix() recompute it from scratch.
     */
    private PathToken.Type type = PathToken.Type.LITERAL;
}
