package oracle.dbtools.rest.script.model.substitution;

import java.util.regex.Pattern;

/**
 * A substitution variable whose value is a database object name. A plain name (letter first, then
 * letters, digits, _, $ or #) is used as it is; any other value is used as a quoted identifier.
 */
public final class Identifier extends SQLSubVariableImpl
{
    private Identifier(String name, String value)
    {
        super(name, value);
    }

    @Override
    public String substitution()
    {
        String value = value();
        if (value == null || value.isEmpty())
        {
            throw new IllegalArgumentException("No identifier given for: " + name());
        }
        if (PLAIN_NAME.matcher(value).matches())
        {
            return value;
        }
        if (value.indexOf('\u0000') >= 0)
        {
            throw new IllegalArgumentException("Invalid identifier given for: " + name());
        }
        return enquote(value);
    }

    /**
     * Builds an {@link Identifier}.
     */
    public static class Builder
    {
        public Builder()
        {
        }

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder value(String value)
        {
            this.value = value;
            return this;
        }

        public SQLSubVariable build()
        {
            return new Identifier(name, value);
        }

        private String name;
        private String value;
    }

    private static final Pattern PLAIN_NAME = Pattern.compile("^\\p{Alpha}[\\p{Alnum}_$#]*$");
}
