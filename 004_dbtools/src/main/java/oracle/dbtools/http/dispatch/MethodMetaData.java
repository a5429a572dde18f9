package oracle.dbtools.http.dispatch;

import java.util.Objects;

import oracle.dbtools.common.builder.Version;

/**
 * One HTTP method of a path template: its name, its own settings and the handle that serves it
 * (such as the servlet method, or a resource handler description).
 */
public final class MethodMetaData implements HasCommonMetaData
{
    /**
     * Instances come only from the Builder; builder(String) starts with no handle.
     */
    private MethodMetaData(String name, CommonMetaData common, Object handle)
    {
        this.name = name;
        this.common = common;
        this.handle = handle;
    }

    @Override
    public CommonMetaData common()
    {
        return common;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof MethodMetaData))
        {
            return false;
        }
        MethodMetaData other = (MethodMetaData) obj;
        // The name compares case-sensitively here, though matches() ignores case: "get" and "GET"
        // are unequal, yet both match "GET".
        return Objects.equals(name, other.name) && Objects.equals(common, other.common) && Objects.equals(handle, other.handle);
    }

    /**
     * What serves the method.
     */
    public Object handle()
    {
        return handle;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, common, handle);
    }

    /**
     * True when this is the method named, ignoring case.
     */
    public boolean matches(String method)
    {
        // A null name matches nothing, and a null argument is never matched.
        return name != null && name.equalsIgnoreCase(method);
    }

    /**
     * The method name, such as {@code GET}.
     */
    public String name()
    {
        return name;
    }

    @Override
    public String toString()
    {
        // Indented by two tabs and ended with a newline, so it nests inside a multi-line listing.
        return "\t\t" + name + " -> " + handle + "\n";
    }

    public static Builder builder(MethodMetaData existing)
    {
        return new Builder(existing);
    }

    /**
     * A builder for the named method, inheriting every setting.
     */
    public static Builder builder(String name)
    {
        // Starts from INHERIT_DEFAULTS, so each setting is inherited until it is set here.
        return new Builder(new MethodMetaData(name, CommonMetaData.INHERIT_DEFAULTS, null));
    }

    /**
     * Builds method metadata; the common settings are set through {@link HasCommonBuilder}.
     */
    public static class Builder extends HasCommonBuilder<MethodMetaData, MethodState>
    {
        private Builder(MethodMetaData existing)
        {
            super(existing);
        }

        /**
         * Sets what serves the method.
         */
        public Builder handle(Object handle)
        {
            // Sets the state field directly, so modified() has to follow, as it does for the
            // common setters.
            state().handle = handle;
            modified();
            return this;
        }

        /**
         * Returns this builder, so {@link #handle(Object)} can follow.
         */
        @Override
        public Builder pageSize(int pageSize)
        {
            // Narrows the return type so that handle() can follow in a chain.
            super.pageSize(pageSize);
            return this;
        }

        @Override
        protected MethodState existingState(MethodMetaData instance)
        {
            // CommonState reopens the instance's settings as a builder.
            return new MethodState(instance.name, instance.common, instance.handle);
        }

        @Override
        protected MethodMetaData newInstance(MethodState state, Version version)
        {
            // The settings are built from the state as they stand now.
            return new MethodMetaData(state.name, state.common(), state.handle);
        }

        @Override
        protected MethodState newState(MethodState existing)
        {
            // The settings are built and reopened rather than shared, so the new state never
            // changes through the old state's builder.
            return new MethodState(existing.name, existing.common(), existing.handle);
        }
    }

    static final class MethodState extends CommonState
    {
        MethodState(String name, CommonMetaData common, Object handle)
        {
            super(common);
            this.name = name;
            this.handle = handle;
        }

        /**
         * The handle is not final because the builder sets it; the name is fixed at creation.
         */
        Object handle;
        final String name;
    }

    private final CommonMetaData common;
    private final Object handle;
    private final String name;
}
