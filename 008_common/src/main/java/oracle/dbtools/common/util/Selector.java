package oracle.dbtools.common.util;

/**
 * A condition on values.
 *
 * @param <T>
 *            the class of values tested
 */
public interface Selector<T>
{
    /**
     * Whether the value is selected.
     */
    Boolean apply(T value);
}
