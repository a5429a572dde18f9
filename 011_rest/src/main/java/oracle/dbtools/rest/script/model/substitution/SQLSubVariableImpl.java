package oracle.dbtools.rest.script.model.substitution;

/**
 * Base of the substitution variable kinds.
 */
public abstract class SQLSubVariableImpl implements SQLSubVariable
{
    protected SQLSubVariableImpl(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String value()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Prints the name but never the value, so a password value does not reach a log through
        // toString.
        return getClass().getSimpleName() + " [name=" + name + "]";
    }

    /**
     * The Java type a parameter of the given declared type is read as: substitution variable kinds
     * are read as text, every other type as itself.
     *
     * @param type the declared parameter type
     * @return the Java type of the value
     */
    public static Class<?> subTypetoJavaType(Class<?> type)
    {
        // Null comes back as null. Identifier, Password and the interface itself all map to
        // String.
        if (type != null && SQLSubVariable.class.isAssignableFrom(type))
        {
            return String.class;
        }
        return type;
    }

    /**
     * Collects the name and value of a variable.
     */
    public abstract static class Builder
    {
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

        /**
         * Each kind's builder supplies build(), which fixes the kind. Name and value may be left
         * null.
         */
        public abstract SQLSubVariable build();

        protected String name;
        protected String value;
    }

    private final String name;
    private final String value;
}
