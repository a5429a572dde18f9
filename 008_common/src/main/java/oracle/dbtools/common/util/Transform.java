package oracle.dbtools.common.util;

/**
 * Turns a value into another value.
 *
 * @param <X>
 *            the class of values taken
 * @param <Y>
 *            the class of values given
 */
public interface Transform<X, Y>
{
    /**
     * The only method, so a lambda or method reference can implement it.
     */
    Y apply(X value);
}
