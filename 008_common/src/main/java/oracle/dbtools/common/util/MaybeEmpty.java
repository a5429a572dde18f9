package oracle.dbtools.common.util;

/**
 * Something that may hold nothing.
 */
public interface MaybeEmpty
{
    boolean isEmpty();
}
