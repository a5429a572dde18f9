package oracle.dbtools.plugin.api.conf;

/**
 * The declaration of a configuration setting: its value type, its default value, and whether it
 * is secret or global. A provider declares a setting as a {@code @Named} static field; the name
 * is the setting's name and the setting's value is then injectable by that name.
 */
public final class ConfigurationSetting
{
    /**
     * Builds a {@link ConfigurationSetting}.
     */
    public static final class Builder
    {
        private Builder()
        {
        }

        /**
         * typeSet is copied too, so an explicit type survives a defaultValue() call made on the
         * modified builder.
         */
        private Builder(final ConfigurationSetting existing)
        {
            type = existing.type;
            defaultValue = existing.defaultValue;
            global = existing.global;
            secure = existing.secure;
            typeSet = existing.typeSet;
        }

        public ConfigurationSetting build()
        {
            return new ConfigurationSetting(type, defaultValue, global, secure, typeSet);
        }

        /**
         * Sets the default value; unless a type was given, the type becomes the value's class.
         */
        public Builder defaultValue(final Object defaultValue)
        {
            this.defaultValue = defaultValue;
            // The type follows the default only until type() is called. setting(30) has type
            // Integer, but type(Long.class).defaultValue(30) stays Long. A null default leaves the
            // type unchanged.
            if (defaultValue != null && !typeSet)
            {
                type = defaultValue.getClass();
            }
            return this;
        }

        /**
         * Whether the setting applies to the whole application, rather than to a single pool.
         */
        public Builder global(final boolean global)
        {
            this.global = global;
            return this;
        }

        /**
         * Whether the setting's value is a secret, read with {@link Configuration#getPassword}.
         */
        public Builder secure(final boolean secure)
        {
            this.secure = secure;
            return this;
        }

        public Builder type(final Class<?> type)
        {
            // An explicit type wins over any default value given before or after it.
            this.type = type;
            typeSet = true;
            return this;
        }

        private Object defaultValue;
        private boolean global;
        private boolean secure;
        /**
         * Without a type or default, a setting is text.
         */
        private Class<?> type = String.class;
        private boolean typeSet;
    }

    private ConfigurationSetting(final Class<?> type, final Object defaultValue, final boolean global,
            final boolean secure, final boolean typeSet)
    {
        this.type = type;
        this.defaultValue = defaultValue;
        this.global = global;
        this.secure = secure;
        this.typeSet = typeSet;
    }

    /**
     * A text setting with no default value.
     */
    public static Builder setting()
    {
        return new Builder();
    }

    /**
     * A setting with the default value, of the value's type.
     */
    public static ConfigurationSetting setting(final Object defaultValue)
    {
        return new Builder().defaultValue(defaultValue).build();
    }

    public Object defaultValue()
    {
        return defaultValue;
    }

    public boolean isGlobal()
    {
        return global;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public Builder modify()
    {
        return new Builder(this);
    }

    @Override
    public String toString()
    {
        // A secure setting's default is masked so that printing the setting does not reveal it.
        return "ConfigurationSetting [type=" + type.getName() + ", defaultValue=" + (secure ? "********" : defaultValue)
                + ", global=" + global + ", secure=" + secure + "]";
    }

    public Class<?> type()
    {
        return type;
    }

    private final Object defaultValue;
    private final boolean global;
    private final boolean secure;
    private final Class<?> type;
    /**
     * Kept only so modify() can carry it into a new builder.
     */
    private final boolean typeSet;
}
