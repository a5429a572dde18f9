package oracle.dbtools.apex.security;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.apex.ModApexSettings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Remembers the verdicts of the request validation function, keyed by the request URL without its
 * query, so the function is not called again for the same procedure. It holds at most
 * {@code security.maxEntries} verdicts and forgets the least recently used first.
 */
@Provides
@ApplicationScoped
public class ValidatedProceduresCache
{
    @Inject
    public ValidatedProceduresCache(@Named(ModApexSettings.MAX_VALIDATED_PROCEDURES) Integer maxEntries)
    {
        // A null or negative setting falls back to 2000. Zero is kept and turns caching off, since
        // put then stores nothing.
        this.maxEntries = maxEntries == null || maxEntries < 0 ? DEFAULT_MAX_ENTRIES : maxEntries;
        // The true flag orders entries by access, so a get counts as use and the eldest entry is
        // the least recently used.
        this.verdicts = new LinkedHashMap<String, Boolean>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
            {
                // The check runs after each insert: with 2000 entries, the 2001st put drops the
                // least recently used one.
                return size() > ValidatedProceduresCache.this.maxEntries;
            }

            private static final long serialVersionUID = 1L;
        };
    }

    /**
     * The verdict for the key: true to exclude the procedure, false to allow it, null when unknown.
     */
    public synchronized Boolean get(String key)
    {
        // This is synchronized because an access-ordered LinkedHashMap changes its order on get.
        return verdicts.get(key);
    }

    /**
     * The most verdicts kept.
     */
    public int maxSize()
    {
        return maxEntries;
    }

    public synchronized void put(String key, boolean exclude)
    {
        if (maxEntries > 0)
        {
            verdicts.put(key, exclude);
        }
    }

    public synchronized int size()
    {
        return verdicts.size();
    }

    private final int maxEntries;

    private final Map<String, Boolean> verdicts;

    private static final int DEFAULT_MAX_ENTRIES = 2000;
}
