package oracle.dbtools.common.functions;

/**
 * Something that supplies a value and reports whether it can: its {@link Validity} and, when it
 * cannot, the error that stopped it.
 *
 * @param <T> the type of value supplied
 */
public interface HasValidity<T>
{
    /**
     * The error that made this invalid.
     *
     * @return the error, or null when there is none
     */
    Throwable error();

    /**
     * The error that made this invalid, as the given type. When the error is not of that type, the
     * first cause of that type is returned; when there is none, an {@link IllegalStateException}
     * wrapping the error is thrown.
     *
     * @param type the expected class of the error
     * @param <E> the expected type of the error
     * @return the error, or null when there is none
     */
    default <E extends Throwable> E errorAs(final Class<E> type)
    {
        // Walks the cause chain and stops at a cause that refers to itself. If nothing matches, an
        // IllegalStateException is thrown whose cause is the top error.
        return MaybeValid.errorAs(error(), type);
    }

    /**
     * Supplies the value.
     *
     * @return the value
     * @throws Exception if the value cannot be supplied
     */
    T get() throws Exception;

    /**
     * Whether the value can be supplied.
     *
     * @return true when {@link #validity()} is {@link Validity#VALID}
     */
    default boolean isValid()
    {
        // The constant comes first, so a null validity gives false rather than a
        // NullPointerException.
        return Validity.VALID == validity();
    }

    /**
     * The validity of this value.
     *
     * @return the validity
     */
    Validity validity();
}
