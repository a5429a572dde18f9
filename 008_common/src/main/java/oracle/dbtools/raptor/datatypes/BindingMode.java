package oracle.dbtools.raptor.datatypes;

/**
 * The direction of a bound parameter.
 */
public enum BindingMode
{
    /** A value passed to the database. */
    IN,
    /** A value returned by the database. */
    OUT,
    /** A value passed to the database and returned changed. */
    IN_OUT,
    /** The return value of a function. */
    RETURN;

    /**
     * The mode that decides how the parameter is bound: a function's return value is bound as an
     * OUT parameter.
     *
     * @return IN, OUT or IN_OUT
     */
    public BindingMode getEffectiveMode()
    {
        // RETURN binds like OUT, so strategies only handle IN, OUT and IN_OUT.
        return this == RETURN ? OUT : this;
    }

    /**
     * Whether a value is passed to the database.
     *
     * @return true for IN and IN_OUT
     */
    public boolean isInbound()
    {
        return this == IN || this == IN_OUT;
    }

    /**
     * Whether a value comes back from the database.
     *
     * @return true for OUT, IN_OUT and RETURN
     */
    public boolean isOutbound()
    {
        // RETURN counts as outbound here even without getEffectiveMode.
        return this != IN;
    }
}
