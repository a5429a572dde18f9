package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable whose value is a database object name.
 */
public final class Identifier extends SQLSubVariableImpl
{
    private Identifier(String name, String value)
    {
        super(name, value);
    }

    /**
     * Builds an {@link Identifier}.
     */
    public static class Builder extends SQLSubVariableImpl.Builder
    {
        @Override
        public SQLSubVariable build()
        {
            // Holds the same name and value as the other kinds; only the subclass type marks the
            // value as an object name.
            return new Identifier(name, value);
        }
    }
}
