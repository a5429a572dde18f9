package oracle.dbtools.common.immutables;

/**
 * The entry point to the immutable collections. The factories are returned as raw types, so a
 * builder takes its key and value types from the variable it is assigned to, e.g.
 * {@code ImmutableMap.Builder<String, Object> b = Immutables.maps().builder();}.
 */
@SuppressWarnings("rawtypes")
public final class Immutables
{
    private Immutables()
    {
    }

    public static Lists lists()
    {
        return LISTS;
    }

    public static Maps maps()
    {
        return MAPS;
    }

    public static MultiMaps multiMaps()
    {
        return MULTI_MAPS;
    }

    public static Sets sets()
    {
        return SETS;
    }

    /**
     * One factory of each kind serves every type. The factories hold no fields, so the one
     * instance can be shared.
     */
    private static final Lists<?> LISTS = new Lists<>();

    private static final Maps<?, ?> MAPS = new Maps<>();

    private static final MultiMaps<?, ?> MULTI_MAPS = new MultiMaps<>();

    private static final Sets<?> SETS = new Sets<>();
}
