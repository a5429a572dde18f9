package oracle.dbtools.common.functions;

/**
 * The outcome of trying to obtain something: it was obtained ({@link #VALID}), it exists but could
 * not be obtained ({@link #INVALID}), or it does not exist at all ({@link #NOT_PRESENT}).
 */
public enum Validity
{
    /**
     * The value was obtained and can be used.
     */
    VALID,
    /**
     * The value exists, but obtaining it failed.
     */
    INVALID,
    /**
     * There is no such value.
     */
    NOT_PRESENT;

    /**
     * Whether the value exists, usable or not.
     *
     * @return true for {@link #VALID} and {@link #INVALID}
     */
    public boolean isPresent()
    {
        // INVALID counts as present: the value exists even though obtaining it failed.
        return this != NOT_PRESENT;
    }

    /**
     * Whether the value can be used.
     *
     * @return true for {@link #VALID} only
     */
    public boolean isValid()
    {
        return this == VALID;
    }
}
