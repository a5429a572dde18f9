package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable whose value is a password.
 */
public final class Password extends SQLSubVariableImpl
{
    private Password(String name, String value)
    {
        super(name, value);
    }

    /**
     * Builds a {@link Password}.
     */
    public static class Builder extends SQLSubVariableImpl.Builder
    {
        @Override
        public SQLSubVariable build()
        {
            // The value stays out of toString, which prints only the class name and the variable
            // name.
            return new Password(name, value);
        }
    }
}
