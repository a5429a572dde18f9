package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * A path parameter of an OpenAPI path, made from a parameter, glob or compound parameter of a URI
 * template. A compound parameter stands for several key values separated by commas, so it keeps
 * the names of its parts.
 */
public class SwaggerURIParameter
{
    /**
     * The kinds of path parameter.
     */
    public enum URI_PARAMETER_TYPE
    {
        /** A parameter standing for several values separated by commas. */
        COMPOUND_PARAMETER,
        /** The rest of the path. */
        GLOB,
        /** A single value. */
        PARAMETER;

        /**
         * Converts the route token type. Any other token type throws IllegalArgumentException, and
         * a null type throws NullPointerException from the switch, so a built parameter never
         * holds a null type.
         */
        static URI_PARAMETER_TYPE of(final PathToken.Type type)
        {
            switch (type)
            {
                case GLOB:
                    return GLOB;
                case COMPOUND_PARAMETER:
                    return COMPOUND_PARAMETER;
                case PARAMETER:
                    return PARAMETER;
                default:
                    throw new IllegalArgumentException("Not a parameter: " + type);
            }
        }
    }

    /** The names of the parts of a compound parameter; null for other parameters. */
    public final List<String> names;

    private final RoutePattern.ParameterModifier modifier;

    private final String name;

    private final URI_PARAMETER_TYPE type;

    /**
     * A compound parameter.
     * @param name the name of the parameter in the OpenAPI path
     * @param names the names of its parts
     * @param type the kind of template token
     * @param modifier the modifier of the token, or null
     */
    public SwaggerURIParameter(final String name, final Iterable<String> names, final PathToken.Type type,
            final RoutePattern.ParameterModifier modifier)
    {
        this.name = name;
        // A null names stays null, which marks a parameter that is not compound. An empty iterable
        // gives an empty list, not null.
        if (names == null)
        {
            this.names = null;
        }
        else
        {
            final List<String> list = new ArrayList<>();
            for (final String part : names)
            {
                list.add(part);
            }
            // The parts are copied once, so later changes to the caller's iterable do not show
            // here.
            this.names = Collections.unmodifiableList(list);
        }
        this.type = URI_PARAMETER_TYPE.of(type);
        this.modifier = modifier;
    }

    /**
     * A parameter or glob.
     * @param name the name of the parameter
     * @param type the kind of template token
     * @param modifier the modifier of the token, or null
     */
    public SwaggerURIParameter(final String name, final PathToken.Type type,
            final RoutePattern.ParameterModifier modifier)
    {
        this(name, null, type, modifier);
    }

    /**
     * @return the modifier of the token, or null
     */
    public RoutePattern.ParameterModifier getModifier()
    {
        return this.modifier;
    }

    /**
     * @return the name of the parameter in the OpenAPI path
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * @return a regular expression for the values of a compound parameter (one value per part,
     *         separated by commas), or null for other parameters
     */
    public String getPattern()
    {
        // A compound parameter with no part names also gets no pattern.
        if (this.type != URI_PARAMETER_TYPE.COMPOUND_PARAMETER || this.names == null || this.names.isEmpty())
        {
            return null;
        }
        // Each part may be empty but cannot hold a comma or a slash.
        final StringBuilder pattern = new StringBuilder("^[^,/]*");
        if (this.names.size() > 1)
        {
            // With three names this gives ^[^,/]*(,[^,/]*){2}$, which matches "10,A,B" and refuses
            // "10,A". With one name there is no repeated group.
            pattern.append("(,[^,/]*){").append(this.names.size() - 1).append('}');
        }
        return pattern.append('$').toString();
    }

    /**
     * @return the kind of parameter
     */
    public URI_PARAMETER_TYPE getType()
    {
        return this.type;
    }

    @Override
    public String toString()
    {
        // A compound parameter "id" with parts a and b prints as id[a, b] COMPOUND_PARAMETER.
        return this.name + (this.names == null ? "" : this.names.toString()) + " " + this.type;
    }
}
