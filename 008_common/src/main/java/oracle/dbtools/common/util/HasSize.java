package oracle.dbtools.common.util;

/**
 * Something that knows how many items it holds without counting them one by one.
 */
public interface HasSize extends MaybeEmpty
{
    /**
     * The item count, known without iterating.
     */
    int size();
}
