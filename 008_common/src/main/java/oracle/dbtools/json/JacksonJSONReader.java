/*
 * Adapts a Jackson parser to JSONReader as an iterator of JSONToken values that reads one token
 * ahead. hasNext() pulls the next Jackson token, converts it and caches it, and next() hands the
 * cached token out. Parse failures are raised as IllegalStateException for the caller to
 * translate.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.util.NoSuchElementException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A {@link JSONReader} over a Jackson {@link JsonParser}. Numbers are read as
 * {@link java.math.BigDecimal}s, so no precision is lost.
 */
final class JacksonJSONReader implements JSONReader
{
    JacksonJSONReader(final JsonParser parser)
    {
        this.parser = parser;
    }

    @Override
    public void close() throws IOException
    {
        parser.close();
    }

    @Override
    public boolean hasNext()
    {
        // Reads only when nothing is cached. Once the parser has reported the end, finished stops
        // any further nextToken() call.
        if (next == null && !finished)
        {
            next = read();
            finished = next == null;
        }
        return next != null;
    }

    @Override
    public JSONToken next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        // Clearing the cache makes the following hasNext() read a fresh token.
        final JSONToken token = next;
        next = null;
        return token;
    }

    private JSONToken read()
    {
        try
        {
            final JsonToken token = parser.nextToken();
            if (token == null)
            {
                return null;
            }
            switch (token)
            {
            case START_OBJECT:
                return JSONToken.startObject();
            case END_OBJECT:
                return JSONToken.endObject();
            case START_ARRAY:
                return JSONToken.startArray();
            case END_ARRAY:
                return JSONToken.endArray();
            case FIELD_NAME:
                // A property-name token carries only the name from getCurrentName(); the
                // property's value follows as its own token.
                return JSONToken.propertyName(parser.getCurrentName());
            case VALUE_STRING:
                return JSONToken.stringValue(parser.getText());
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // Integers and decimals alike become BigDecimal, e.g. 12 as 12 and 0.1 exactly as
                // 0.1 rather than a nearby double.
                return JSONToken.numberValue(parser.getDecimalValue());
            case VALUE_TRUE:
                return JSONToken.booleanValue(true);
            case VALUE_FALSE:
                return JSONToken.booleanValue(false);
            case VALUE_NULL:
                return JSONToken.nullValue();
            default:
                // Any other Jackson token kind is passed on as a string of its text.
                return JSONToken.stringValue(parser.getText());
            }
        }
        catch (final IOException e)
        {
            // Unchecked because hasNext() and next() declare no checked exception;
            // JSONObjectsProvider turns it into JSONIOException.
            throw new IllegalStateException("Not a valid JSON document: " + e.getMessage(), e);
        }
    }

    /**
     * Set once the parser returns no more tokens.
     */
    private boolean finished;
    /**
     * The token read ahead by hasNext(), or null when none is cached.
     */
    private JSONToken next;
    private final JsonParser parser;
}
