package oracle.dbtools.auth.file;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import oracle.dbtools.common.util.Pair;

/**
 * Failed sign-in attempts of file users, shared by the whole application: per user name, the
 * number of failures in a row and when the account was locked (-1 while it is not).
 */
final class LoginCache
{
    private LoginCache()
    {
    }

    /**
     * Bounded, so that attempts with many invented user names cannot exhaust memory.
     */
    static final Cache<String, Pair<Integer, Long>> LOGIN_CACHE = CacheBuilder.newBuilder().maximumSize(10000).build();
}
