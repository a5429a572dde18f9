package oracle.dbtools.common.builder;

/**
 * Base of builders that make a changed copy of an immutable object. The state is copied from the
 * existing object when first needed; once built, later changes work on a fresh copy of the state,
 * so objects already built never change.
 *
 * @param <T> the type built
 * @param <S> the type of the mutable state
 */
public abstract class BuilderBase<T, S>
{
    protected BuilderBase(final T existing)
    {
        this.existing = existing;
        // The version always starts at the initial one, so the first build gets version 1 and the
        // second gets version 2.
        this.version = Version.initial();
    }

    /**
     * Builds a new object from the current state.
     */
    public T build()
    {
        // The first call copies the state from the existing object; after a build, this call makes
        // a fresh copy.
        final S current = state();
        // Every build advances the version, even when nothing was modified.
        version = version.next();
        final T built = newInstance(current, version);
        // Later changes must not reach into the state the built object was made from.
        shared = true;
        return built;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [state=" + state + "]";
    }

    /**
     * The state of the object being built from an existing object.
     */
    protected abstract S existingState(T instance);

    /**
     * True when the state has changed since the builder was made.
     */
    protected final boolean isModified()
    {
        // Only subclasses set this flag, through modified(); build never clears it.
        return modified;
    }

    /**
     * Records that the state has changed.
     */
    protected final void modified()
    {
        modified = true;
    }

    /**
     * Makes the object from the state.
     */
    protected abstract T newInstance(S state, Version version);

    /**
     * A copy of the state that can be changed without changing the original.
     */
    protected abstract S newState(S existing);

    /**
     * The state to read or change.
     */
    protected final S state()
    {
        // The state is taken lazily, so a builder that is never read or changed copies nothing.
        if (state == null)
        {
            state = existingState(existing);
        }
        else if (shared)
        {
            // The copy happens only on the first access after a build, so repeated builds with no
            // change in between share one state.
            state = newState(state);
            shared = false;
        }
        return state;
    }

    private final T existing;
    private boolean modified;
    private boolean shared;
    private S state;
    private Version version;
}
