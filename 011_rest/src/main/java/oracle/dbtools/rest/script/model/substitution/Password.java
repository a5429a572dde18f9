package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable whose value is a password. It is always used as a quoted identifier, the
 * form a password takes in statements such as {@code IDENTIFIED BY}.
 */
public final class Password extends SQLSubVariableImpl
{
    private Password(String name, String value)
    {
        super(name, value);
    }

    @Override
    public String substitution()
    {
        String value = value();
        if (value == null || value.isEmpty() || value.indexOf('"') >= 0 || value.indexOf('\u0000') >= 0)
        {
            throw new IllegalArgumentException("Invalid password given for: " + name());
        }
        return '"' + value + '"';
    }

    /**
     * Builds a {@link Password}.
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
            return new Password(name, value);
        }

        private String name;
        private String value;
    }
}
