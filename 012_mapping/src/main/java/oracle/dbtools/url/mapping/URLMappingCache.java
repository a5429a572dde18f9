/*
 * Caches URL mappings keyed by their RequestMapper, so a request can be matched against earlier
 * results before the injected loaders are asked. map scans the cache first, dropping expired
 * entries and resolving the first match. On a miss it asks each URLMappingLoader in turn, resolves
 * the result and stores it through cache, which keeps one entry per mapper. A shared lastPurge
 * Lifetime decides when a scan runs to the end to sweep out expired entries, and write reports the
 * state as JSON.
 */
package oracle.dbtools.url.mapping;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.timing.Lifetime;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;

@Provides @ApplicationScoped @SuppressWarnings("unused")
public class URLMappingCache
{
    @Inject URLMappingCache(Log log, URLMappingLifetimes lifetimes, Iterable<URLMappingLoader> loaders)
    {
        this.log = log;
        this.lifetimes = lifetimes;
        this.loaders = loaders;
        this.lastPurge = lifetimes.lifetime();
        // No comparator is given, so RequestMapper keys are kept in their natural ordering, and
        // that order decides which matching mapper cachedMapping finds first.
        this.cache = new ConcurrentSkipListMap<RequestMapper,CachedURLMapping>();
    }

    public synchronized void clear()
    {
        cache.clear();
    }

    public URLMapping map(ServletRequest request) throws TargetNotAvailableException
    {
    	return map(request, true);
    }

    /**
     * With load false, a miss returns null without asking the loaders. purgeRequired runs on every
     * call and resets the timer when it fires, so the call that sees the expiry is the one that
     * does the full sweep.
     */
    public URLMapping map(ServletRequest request, boolean load) throws TargetNotAvailableException
    {
        URLMapping match = null;

        final boolean purgeRequired = purgeRequired();
        final URLMapping cachedMatch = cachedMapping(request, purgeRequired);
        if (cachedMatch == null)
        {
        	if (load)
        	{
	            final URLMapping loadedMatch = load(request);
	            // The value returned by cache is used rather than loadedMatch, so if another
	            // mapping is already stored for this mapper, the caller gets that one.
	            match = loadedMatch != null
	                ? cache(loadedMatch)
	                : null;
        	}
			else
			{
				match = null;
			}
        }
        else
        {
            match = cachedMatch;
            log.finest("Matched cached mapping: " + cachedMatch);
        }

        if (match == null && log.isLoggable(Level.FINEST))
            log.finest("Did not find mapping for: " + Text.escapeHtml(((HttpServletRequest)request).getRequestURL().toString()));

        return match;
    }

    /**
     * Reloads from the loaders and, when the result differs from mapping or nothing is found,
     * evicts the entry under mapping's mapper. The fresh result is returned but not stored. A
     * TargetNotAvailableException from load reaches the caller.
     */
    public URLMapping refresh(URLMapping mapping, ServletRequest request )
    {
        URLMapping match = load(request );

        if (! mapping.equals(match))
            cache.remove(mapping.mapper());

        return match;
    }


    /**
     * The skip list's iterator tolerates concurrent changes, so the active-mappings listing need
     * not be a single point-in-time snapshot.
     */
    public void write(JSONWriter json)
    {
	    final Version version = Version.INSTANCE;
	    json.startObject();
	    {
	        json.propertyName("version");
	        json.startObject();
	        {
	            json.property("product-name", version.getProductName());
	            json.property("release", version.getVersion());
	        }
	        json.endObject();
	        json.property("last-purge", Timestamps.toString(lastPurge.created()));
	        final long nextPurge = lastPurge.expires();
	        json.property("next-purge", Timestamps.toString(nextPurge));
	        json.propertyName("active-mappings");
	        json.startArray();
	        for (CachedURLMapping entry : cache.values())
	        {
	            final RequestMapper mapper = entry.mapping.mapper();
	            json.startObject();
	            {
	                json.property("pattern", mapper.toString());
	                json.property("target", entry.mapping.toString());
	                json.property("created", Timestamps.toString(entry.lifetime.created()));
	                json.property("duration", entry.lifetime.duration().toString());
	            }
	            json.endObject();
	        }
	        json.endArray();
	    }
	    json.endObject();
	}


    /*
     * Implementation
     */
    private URLMapping cache(URLMapping mapping)
    {
        // Returns whichever mapping ends up stored for the mapper. A new key wins outright. An
        // existing entry is swapped only when its Lifetime compares below the fresh one and
        // replace still finds that same entry; otherwise the mapping already held is returned.
        if (null == mapping) return null;

        final RequestMapper mapper = mapping.mapper();
        final CachedURLMapping cached = new CachedURLMapping(mapping, lifetimes.lifetime());
        final CachedURLMapping existing = cache.putIfAbsent(mapper, cached);
        boolean updated = false;
        if (existing == null)
        {
            updated = true;
        }
        else if (existing.lifetime.compareTo(cached.lifetime) < 0)
        {
            updated = cache.replace(mapper, existing, cached);
        }

        final boolean loggable = log.isLoggable(Level.FINEST);
        if (loggable)
        {
            final String msg = mapping.toString();
            if (updated)
            {
                log.finest("updated url mappings cache with: " + msg);
            }
            else
            {
                log.finest("failed to update url mappings cache with: " + msg);
            }
            log.finest("... for mapper: " + mapping.mapper().toString());
        }


        if (updated)
            return mapping;
        else
            return cache.get(mapper).mapping;
    }

    /**
     * Walks entries in mapper order, removing each expired one it passes; the first live entry
     * whose mapper matches is the hit. Without purgeExpired the walk stops at the hit, leaving
     * later expired entries in place until a purge. The hit is then resolved: a new resolved
     * object is stored through cache, and a TargetNotAvailableException turns the hit into a miss.
     */
    private URLMapping cachedMapping(ServletRequest request, boolean purgeExpired)
    {
        URLMapping match = null;
        
        Iterator<Map.Entry<RequestMapper, CachedURLMapping>> mappings = cache.entrySet().iterator();
        while (mappings.hasNext()) {
          Map.Entry<RequestMapper, CachedURLMapping>  mapping = mappings.next();
          RequestMapper mapper = mapping.getKey();
          CachedURLMapping target = mapping.getValue();
          
            if (target.expired())
                mappings.remove();
            else if (match == null && mapper.matches(request))
            {
                match = target.mapping;
                log.finest("cacheMapping: matched : " + match.toString());
                if (! purgeExpired)
                    break; // no point continuing if we are not going to be purging
            }
        }

        if (match != null)
        {
            try
            {
                final URLMapping resolvedMatch = match.resolve(request);
                if (match != resolvedMatch) 
                    match = cache(resolvedMatch);
            }
            catch (TargetNotAvailableException e)
            {
                match = null;
            }
        }

        return match;
    }

    /**
     * The first loader to return a non-null mapping wins. Its result is resolved, and a
     * TargetNotAvailableException from resolve is not caught here.
     */
    private URLMapping load(ServletRequest request) throws TargetNotAvailableException
    {
        URLMapping match = null;

        for (URLMappingLoader loader: loaders)
        {
            match = loader.load(request);
            if (match != null)
                break;
        }

        if (match != null)
        {
            final URLMapping resolvedMatch = match.resolve(request);
            match = resolvedMatch;
        }

        return match;
    }

    /**
     * Resetting starts the next period, so later calls return false until lastPurge is exceeded
     * again.
     */
    private boolean purgeRequired()
    {
        final boolean required = lastPurge.exceeded();
        if (required) lastPurge.reset();
        return required;
    }


    /*
     * CachedURLMapping
     */
    private static class CachedURLMapping
    {
        /**
         * Obtained when the entry was stored; once it is exceeded, the next scan that reaches the
         * entry removes it.
         */
        final Lifetime lifetime;
        final URLMapping mapping;

        CachedURLMapping(URLMapping mapping, Lifetime lifetime)
        {
            this.mapping = mapping;
            this.lifetime = lifetime;
        }

        @Override
        public String toString()
        {
            return mapping.toString();
        }

        boolean expired()
        {
            return lifetime.exceeded();
        }
    }


    /*
     * Instance data
     */
    private final ConcurrentSkipListMap<RequestMapper,CachedURLMapping> cache;
    private final Lifetime lastPurge;
    private final URLMappingLifetimes lifetimes;
    private final Iterable<URLMappingLoader> loaders;
    private final Log log;
}
