package oracle.dbtools.plugin.api.pagination;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pagination asked for by a request through its {@code page}, {@code offset} and
 * {@code limit} query parameters; a value of -1 means the parameter was not given.
 */
public interface PaginationContext
{
    /**
     * The query parameters that carry pagination.
     */
    List<String> QUERY_FIELDS = Collections.unmodifiableList(Arrays.asList("page", "offset", "limit"));

    /**
     * The zero based offset of the first item asked for, or -1.
     */
    long itemOffset();

    /**
     * The number of items asked for, or -1.
     */
    long limit();

    /**
     * The zero based page asked for, or -1.
     */
    long pageOffset();

    /**
     * Builds a pagination context.
     */
    interface Builder
    {
        PaginationContext build();

        /**
         * Pass -1 for a parameter the request did not give; offsets are zero based, so the first
         * page is 0, not 1.
         */
        Builder itemOffset(long itemOffset);

        Builder limit(long limit);

        Builder pageOffset(long pageOffset);
    }
}
