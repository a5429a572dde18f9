package oracle.dbtools.http.dispatch;

/**
 * The changeable state of a builder of something with {@link CommonMetaData}.
 */
public class CommonState
{
    CommonState(CommonMetaData common)
    {
        // A null argument falls back to INHERIT_DEFAULTS, so the state always holds a builder to
        // change.
        this.common = (common == null ? CommonMetaData.INHERIT_DEFAULTS : common).modify();
    }

    /**
     * The settings as they stand.
     */
    public CommonMetaData common()
    {
        // Builds from the builder's settings as they stand at the time of the call.
        return common.build();
    }

    /**
     * The settings, to change.
     */
    CommonMetaData.Builder commonBuilder()
    {
        return common;
    }

    private final CommonMetaData.Builder common;
}
