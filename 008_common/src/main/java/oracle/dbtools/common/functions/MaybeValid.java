package oracle.dbtools.common.functions;

import java.time.Instant;
import java.util.Objects;
import java.util.function.Function;

/**
 * An immutable result of obtaining a value at a point in time: either the value ({@link Validity#VALID}),
 * the error that stopped it ({@link Validity#INVALID}), or nothing ({@link Validity#NOT_PRESENT}).
 *
 * @param <T> the type of the value
 */
public final class MaybeValid<T>
{
    private MaybeValid(final Validity validity, final T value, final Throwable error, final Instant created)
    {
        // Only validity is required. Value, error and creation time may each be null, including a
        // null value in a valid result.
        this.validity = Objects.requireNonNull(validity);
        this.value = value;
        this.error = error;
        this.created = created;
    }

    /**
     * A valid result.
     *
     * @param value the value
     * @param created when the value was obtained
     * @param <T> the type of the value
     * @return the result
     */
    public static <T> MaybeValid<T> valid(final T value, final Instant created)
    {
        return new MaybeValid<>(Validity.VALID, value, null, created);
    }

    /**
     * An invalid result.
     *
     * @param error why the value could not be obtained
     * @param created when the attempt was made
     * @param <T> the type of the value
     * @return the result
     */
    public static <T> MaybeValid<T> invalid(final Throwable error, final Instant created)
    {
        return new MaybeValid<>(Validity.INVALID, null, error, created);
    }

    /**
     * A result for a value that does not exist.
     *
     * @param error what reported the absence, may be null
     * @param created when the attempt was made
     * @param <T> the type of the value
     * @return the result
     */
    public static <T> MaybeValid<T> notPresent(final Throwable error, final Instant created)
    {
        return new MaybeValid<>(Validity.NOT_PRESENT, null, error, created);
    }

    /**
     * When this result was obtained.
     *
     * @return the instant
     */
    public Instant created()
    {
        return created;
    }

    /**
     * The error of an invalid or absent result.
     *
     * @return the error, or null for a valid result
     */
    public Throwable error()
    {
        return error;
    }

    /**
     * The error as the given type, see {@link HasValidity#errorAs(Class)}.
     *
     * @param type the expected class of the error
     * @param <E> the expected type
     * @return the error, or null when there is none
     */
    public <E extends Throwable> E errorAs(final Class<E> type)
    {
        return errorAs(error, type);
    }

    /**
     * The value.
     *
     * @return the value
     * @throws IllegalStateException if this result is not valid
     */
    public T get()
    {
        if (!isValid())
        {
            // The error is attached as the cause, so the reason for the failure shows in the stack
            // trace.
            throw new IllegalStateException(validity + ": no value", error);
        }
        return value;
    }

    /**
     * A copy of this result, made invalid by the given error. The creation time is kept.
     *
     * @param error the error
     * @return the invalid result
     */
    public MaybeValid<T> invalid(final Throwable error)
    {
        // Drops any value, whatever this result was.
        return new MaybeValid<>(Validity.INVALID, null, error, created);
    }

    /**
     * Whether this result holds a value.
     *
     * @return true when valid
     */
    public boolean isValid()
    {
        return validity.isValid();
    }

    /**
     * A result of the same validity and creation time whose value is transformed.
     *
     * @param transform turns the value into the new value, applied to valid results only
     * @param <R> the type of the new value
     * @return the transformed result
     */
    public <R> MaybeValid<R> transform(final Function<? super T, ? extends R> transform)
    {
        // The transform never runs for invalid or absent results; their error and validity pass
        // through unchanged.
        final R transformed = isValid() ? transform.apply(value) : null;
        return new MaybeValid<R>(validity, transformed, error, created);
    }

    /**
     * The validity of this result.
     *
     * @return the validity
     */
    public Validity validity()
    {
        return validity;
    }

    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder("MaybeValid [").append(validity);
        // Only valid results print a value; other results print the error, if there is one.
        if (isValid())
        {
            b.append(", value=").append(value);
        }
        else if (error != null)
        {
            b.append(", error=").append(error);
        }
        return b.append(", created=").append(created).append(']').toString();
    }

    static <E extends Throwable> E errorAs(final Throwable error, final Class<E> type)
    {
        if (error == null)
        {
            // No error gives null rather than an exception.
            return null;
        }
        for (Throwable t = error; t != null; t = t.getCause())
        {
            if (type.isInstance(t))
            {
                return type.cast(t);
            }
            // A cause that refers to itself would loop forever.
            if (t.getCause() == t)
            {
                break;
            }
        }
        // Wraps the top error, not the last cause looked at.
        throw new IllegalStateException(error);
    }

    private final Instant created;
    private final Throwable error;
    private final Validity validity;
    private final T value;
}
